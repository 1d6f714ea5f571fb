/*
 * Active Objects entity linking a parent requirement id to a child requirement id, with the
 * inherited ordering columns.
 */
package com.zalviria.synapse.ao.upgrade.v830;

public interface RequirementLink extends SequenceEntity{
	public Long getParentReq();
	public void setParentReq(Long tcId);
	
	public Long getChildReq();
	public void setChildReq(Long type);
}
