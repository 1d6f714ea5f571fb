/*
 * Active Objects entity for a named baseline within a project. Each baseline belongs to a Group,
 * and its BaselineItem rows are found through their getBaseline back reference. Creation date and
 * creator are required, while the update date and updater may stay null.
 */
package com.zalviria.synapserm.ao;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;

public interface Baseline extends Entity {

	@NotNull
	public String getName();

	public void setName(String name);

	@NotNull
	public Long getProject();

	public void setProject(Long jprId);

	/**
	 * Unlimited length maps the description to a large text column instead of a bounded string.
	 */
	@StringLength(StringLength.UNLIMITED)
	public String getDescription();

	public void setDescription(String description);

	@NotNull
	public Group getGroup();

	public void setGroup(Group group);

	@NotNull
	public boolean isActive();

	public void setActive(boolean active);

	@NotNull
	public Timestamp getCreatedDate();

	public void setCreatedDate(Timestamp createdDate);

	@NotNull
	public Long getCreatedBy();

	public void setCreatedBy(Long createdBy);

	public Timestamp getUpdatedDate();

	public void setUpdatedDate(Timestamp updatedDate);

	public Long getUpdatedBy();

	public void setUpdatedBy(Long updatedBy);
		
	@OneToMany(reverse = "getBaseline")
	public BaselineItem[] getBaselineItems();
}
