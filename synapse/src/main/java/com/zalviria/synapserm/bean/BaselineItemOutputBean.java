/*
 * Read-only view over a BaselineItem entity that flattens its baseline, version and approval
 * references to their ids.
 */
package com.zalviria.synapserm.bean;

import com.zalviria.synapserm.ao.BaselineItem;

public class BaselineItemOutputBean {
	private BaselineItem baselineItem;
	
	public BaselineItemOutputBean(BaselineItem baselineItem) {
		this.baselineItem = baselineItem;
	}
	
	/**
	 * Each getter reads the entity on every call instead of caching a value.
	 */
	public Integer getId() { return baselineItem.getID();}
	public Integer getBaseline() { return baselineItem.getBaseline().getID();}
	public Integer getVersion() { return baselineItem.getVersion().getID();}
	public boolean isActive() { return baselineItem.isActive();}
	public Integer getApproval() { return baselineItem.getApproval().getID();}

}
