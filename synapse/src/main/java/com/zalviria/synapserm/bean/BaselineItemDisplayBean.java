/*
 * Combines a baseline item, its version and the requirement issue for display, and rejects
 * construction if any of the three is null. Equality and hashing use only the baseline item id,
 * while natural ordering uses the requirement issue id, so two beans can compare as 0 yet still be
 * unequal.
 */
package com.zalviria.synapserm.bean;

import com.atlassian.jira.issue.Issue;
import com.zalviria.synapse.core.exception.InvalidDataException;

public class BaselineItemDisplayBean implements Comparable<BaselineItemDisplayBean> {
	private final BaselineItemOutputBean baselineItem;
	private final VersionBean version;
	private final Issue requirement;
	
	private String pluginKey;
	
	public BaselineItemDisplayBean(BaselineItemOutputBean baselineItemOutputBean, VersionBean version, Issue requirement) throws InvalidDataException {
		// This guard lets equals, hashCode and compareTo dereference the fields without their own
		// null checks.
		if(baselineItemOutputBean == null || version == null || requirement == null) {
			throw new InvalidDataException("One of the required data is null");
		}
		
		this.baselineItem = baselineItemOutputBean;
		this.version = version;
		this.requirement = requirement;
	}

	public Issue getRequirement() {
		return requirement;
	}

	public BaselineItemOutputBean getBaselineItem() {
		return baselineItem;
	}

	public VersionBean getVersion() {
		return version;
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof BaselineItemDisplayBean)) {
			return false;
		}
		BaselineItemDisplayBean othr = (BaselineItemDisplayBean) o;
		// Comparing intValue avoids an Integer identity test, which can give false for equal ids
		// outside the small cached range.
		if (this.baselineItem.getId().intValue() == othr.baselineItem.getId().intValue()) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		int hashMultiplier = 37;
		// For id 25, c is 25 and result is 2, so the hash is 37*2+25 = 99. Ids of 0 or less use c
		// = 1, which makes result 0 and the hash equal to the id.
		int c = baselineItem.getId() > 0 ? baselineItem.getId() : 1;
		int result = c / 10;		
		int temp = baselineItem.getId();
		result = hashMultiplier*result + temp;
		return result;
	}
	
	@Override
	public int compareTo(BaselineItemDisplayBean anotherBIDisplayBean) {
		// Requirement ids are compared rather than subtracted, so large Long ids cannot overflow
		// the int result.
		if(requirement.getId() > anotherBIDisplayBean.requirement.getId()) {
			return 1;
		} else if(requirement.getId() < anotherBIDisplayBean.requirement.getId()){ 
			return -1;
		}
		return 0;
	}

	public String getPluginKey() {
		return pluginKey;
	}

	public void setPluginKey(String pluginKey) {
		this.pluginKey = pluginKey;
	}
}
