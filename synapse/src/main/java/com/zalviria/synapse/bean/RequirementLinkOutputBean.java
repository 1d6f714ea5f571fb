/*
 * Wraps a RequirementLink entity and exposes its ID and its parent and child requirement values by
 * reading through to the entity on every call, keeping no copy of its own.
 */
package com.zalviria.synapse.bean;

import com.zalviria.synapse.ao.RequirementLink;

public class RequirementLinkOutputBean
{
	private RequirementLink requirementLinkAO;
	
	public RequirementLinkOutputBean(RequirementLink requirementLink)
	{
	    this.requirementLinkAO = requirementLink;
	}
	
	public Integer getID()
	{
		return requirementLinkAO.getID();
	}
	
	public Long getParentReq()
	{
		return requirementLinkAO.getParentReq();
	}
	
	public Long getChildReq()
	{
		return requirementLinkAO.getChildReq();
	}
	

}
