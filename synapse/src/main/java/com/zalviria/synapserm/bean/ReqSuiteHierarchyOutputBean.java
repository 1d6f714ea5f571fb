/*
 * Forms a recursive tree node for a requirement suite: the suite ID, the requirement entries
 * directly under it, and nested suite nodes of the same type, each of which can hold its own
 * members.
 */
package com.zalviria.synapserm.bean;

import java.util.Collection;

public class ReqSuiteHierarchyOutputBean {
	
	private Integer requirementSuiteId;
	
	/**
	 * Both member collections stay null until their setters run, and each getter returns the
	 * stored reference as given, not a copy.
	 */
	private Collection<ReqHierarchyOutputBean> requirementMembers;
	
	private Collection<ReqSuiteHierarchyOutputBean> suiteMembers;

	public ReqSuiteHierarchyOutputBean(Integer requirementSuiteId) {
		this.requirementSuiteId = requirementSuiteId;
	}

	public Integer getRequirementSuiteId() {
		return requirementSuiteId;
	}

	public Collection<ReqHierarchyOutputBean> getRequirementMembers() {
		return requirementMembers;
	}

	public void setRequirementMembers(Collection<ReqHierarchyOutputBean> requirementMembers) {
		this.requirementMembers = requirementMembers;
	}

	public Collection<ReqSuiteHierarchyOutputBean> getSuiteMembers() {
		return suiteMembers;
	}

	public void setSuiteMembers(Collection<ReqSuiteHierarchyOutputBean> suiteMembers) {
		this.suiteMembers = suiteMembers;
	}
	
}
