/*
 * Orderable Active Objects entity for a named suite within a project, with an active flag and
 * audit fields. Its ReqSuiteMember rows are found through their getReqSuite back reference.
 */
package com.zalviria.synapserm.ao;

import java.sql.Timestamp;

import net.java.ao.OneToMany;
import net.java.ao.schema.NotNull;

public interface ReqSuite extends SequenceEntity {
	@NotNull
	public String getSuiteName();
	public void setSuiteName(String suiteName);
	
	@NotNull
	public Long getProject();
	public void setProject(Long project);
	
	@NotNull
	public boolean isActive();
	public void setActive(boolean active);
	
	@NotNull
	public Timestamp getCreatedDate();
	public void setCreatedDate(Timestamp createdDate);
	
	@NotNull
	public Long getCreatedBy();
	public void setCreatedBy(Long createdBy);
	
	/**
	 * The update fields are NOT NULL, so they must be set when the suite is created, not only on
	 * later edits.
	 */
	@NotNull
	public Timestamp getUpdatedDate();
	public void setUpdatedDate(Timestamp updatedDate);
	
	@NotNull
	public Long getUpdatedBy();
	public void setUpdatedBy(Long updatedBy);
	
	@OneToMany(reverse = "getReqSuite")
	public ReqSuiteMember[] getMembers();
}
