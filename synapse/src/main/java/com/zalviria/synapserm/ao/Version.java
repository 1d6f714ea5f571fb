/*
 * Orderable Active Objects entity for one numbered version of an issue, with the issue's date, the
 * creation date, the creator and optional notes of unlimited length.
 */
package com.zalviria.synapserm.ao;

import java.sql.Timestamp;

import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;

public interface Version extends SequenceEntity {

	@NotNull
	public Integer getVersionNo();

	public void setVersionNo(Integer versionNo);

	@NotNull
	public Long getIssueId();

	public void setIssueId(Long issueId);

	@NotNull
	public Timestamp getCreatedDate();

	public void setCreatedDate(Timestamp createdDate);

	@NotNull
	public Timestamp getIssueDate();

	public void setIssueDate(Timestamp issueDate);

	/**
	 * The creator is stored as a String here, while the other entities keep Long user ids.
	 */
	@NotNull
	public String getCreatedBy();

	public void setCreatedBy(String createdBy);

	@StringLength(StringLength.UNLIMITED)
	public String getNotes();

	public void setNotes(String notes);
}
