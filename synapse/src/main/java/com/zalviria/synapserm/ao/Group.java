/*
 * Active Objects entity that names a group of baselines. Only the name is required, and its
 * baselines are the Baseline rows whose getGroup refers to it.
 */
package com.zalviria.synapserm.ao;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.NotNull;

public interface Group extends Entity {

	@NotNull
	public String getName();

	public void setName(String name);

	/**
	 * Project may be null here, unlike Baseline, whose project is required.
	 */
	public Long getProject();

	public void setProject(Long project);

	public Timestamp getCreatedDate();

	public void setCreatedDate(Timestamp createdDate);

	public Long getCreatedBy();

	public void setCreatedBy(Long createdBy);

	@OneToMany(reverse = "getGroup")
	public Baseline[] getBaselines();
}
