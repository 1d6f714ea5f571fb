/*
 * Tree node for a requirement hierarchy, holding a fixed requirement id and a collection of child
 * nodes. The children stay null until set, so a leaf may have null rather than an empty
 * collection.
 */
package com.zalviria.synapserm.bean;

import java.util.Collection;

public class ReqHierarchyOutputBean {
	private Long requirementId;
	private Collection<ReqHierarchyOutputBean> children;
	
	public ReqHierarchyOutputBean(Long requirementId) {
		this.requirementId = requirementId;
	}

	public Collection<ReqHierarchyOutputBean> getChildren() {
		return children;
	}
	
	public void setChildren(Collection<ReqHierarchyOutputBean> children) {
		this.children = children;
	}
	
	public Long getRequirementId() {
		return requirementId;
	}
}
