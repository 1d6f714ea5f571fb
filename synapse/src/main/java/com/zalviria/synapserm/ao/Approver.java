/*
 * Active Objects entity for one approver row, linking it to its Approval and recording a user id,
 * an optional comment and the creation fields.
 */
package com.zalviria.synapserm.ao;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;

public interface Approver extends Entity {

	/**
	 * The database fills in -1 for this column when no user id is written.
	 */
	@NotNull
	@Default("-1")
	public Long getUserId();

	public void setUserId(Long userId);

	@NotNull
	public Approval getApproval();

	public void setApproval(Approval approval);

	public String getComment();

	public void setComment(String comment);

	@NotNull
	public Timestamp getCreatedDate();

	public void setCreatedDate(Timestamp createdDate);

	@NotNull
	public Long getCreatedBy();

	public void setCreatedBy(Long createdBy);
}
