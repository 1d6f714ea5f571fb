/*
 * Sequenced Active Objects entity linking a parent id to a child id; both columns allow null.
 */
package com.zalviria.synapse.ao.upgrade.v900;

public interface RequirementLink extends SequenceEntity {
	public Long getParentReq();
	public void setParentReq(Long parentReq);

	public Long getChildReq();
	public void setChildReq(Long childReq);

}
