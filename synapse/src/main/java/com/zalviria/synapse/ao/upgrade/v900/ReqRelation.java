/*
 * Active Objects entity pairing a parent id with a child id and each one's project id; all four
 * are non-null, plus sequence columns.
 */
package com.zalviria.synapse.ao.upgrade.v900;

import net.java.ao.schema.NotNull;

public interface ReqRelation extends SequenceEntity {
	@NotNull
	public Long getParent();
	public void setParent(Long parent);
	
	@NotNull
	public Long getChild();
	public void setChild(Long child);
	
	@NotNull
	public Long getParentProject();
	public void setParentProject(Long parentProject);
	
	@NotNull
	public Long getChildProject();
	public void setChildProject(Long childProject);
	
}
