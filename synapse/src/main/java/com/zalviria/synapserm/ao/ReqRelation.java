/*
 * Orderable Active Objects row that links a parent id to a child id, each with its own project id,
 * so one relation can span two projects.
 */
package com.zalviria.synapserm.ao;

import net.java.ao.schema.NotNull;

public interface ReqRelation extends SequenceEntity {
	@NotNull
	public Long getParent();
	public void setParent(Long parent);
	
	@NotNull
	public Long getChild();
	public void setChild(Long parent);
	
	@NotNull
	public Long getParentProject();
	public void setParentProject(Long project);
	
	@NotNull
	public Long getChildProject();
	public void setChildProject(Long project);
}
