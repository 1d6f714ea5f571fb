/*
 * Pairs a BaselineOutputBean, fixed at construction, with a group and an item collection that
 * callers fill in afterwards. Group and items read as null until their setters run.
 */
package com.zalviria.synapserm.bean;

import java.util.Collection;

public class BaselineDisplayBean {
	
	/**
	 * Final, so a display bean keeps the same baseline for its whole life.
	 */
	private final BaselineOutputBean baseline;
	
	private GroupOutputBean group;
	private Collection<BaselineItemDisplayBean> baselineItems;
	
	public BaselineDisplayBean(BaselineOutputBean baseline) {
		this.baseline = baseline;
	}

	public GroupOutputBean getGroup() {
		return group;
	}

	public void setGroup(GroupOutputBean group) {
		this.group = group;
	}

	public Collection<BaselineItemDisplayBean> getBaselineItems() {
		return baselineItems;
	}

	public void setBaselineItems(Collection<BaselineItemDisplayBean> baselineItems) {
		this.baselineItems = baselineItems;
	}

	public BaselineOutputBean getBaseline() {
		return baseline;
	}
}
