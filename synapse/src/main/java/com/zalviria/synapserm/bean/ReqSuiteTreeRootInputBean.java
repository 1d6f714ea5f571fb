/*
 * Plain holder with no logic: each setter stores its argument and each getter returns it, so
 * callers may fill only the fields they need, in any order. Alongside the node values it carries a
 * RequirementService reference, held exactly as given.
 */
package com.zalviria.synapserm.bean;

import com.zalviria.synapserm.service.RequirementService;

/**
 * Parameter holder for the root of a requirement suite tree. Ids are kept as strings, and every
 * field is null until set.
 */
public class ReqSuiteTreeRootInputBean {

	private String treeType;

	private String category;

	/**
	 * Ids here are strings, so any numeric parsing is left to the code that reads them.
	 */
	private String issueId;

	private String parentIssueId;

	private String projectId;

	private String name;

	private String contextPath;

	/**
	 * Boxed Integer, unlike the string ids, so an unset level is null rather than 0.
	 */
	private Integer nodeLevel;

	/**
	 * Held by reference as passed in; the bean neither creates nor checks the service.
	 */
	private RequirementService requirementService;

	public String getTreeType() {
		return treeType;
	}

	public void setTreeType(String treeType) {
		this.treeType = treeType;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getIssueId() {
		return issueId;
	}

	public void setIssueId(String issueId) {
		this.issueId = issueId;
	}

	public String getParentIssueId() {
		return parentIssueId;
	}

	public void setParentIssueId(String parentIssueId) {
		this.parentIssueId = parentIssueId;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContextPath() {
		return contextPath;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	public Integer getNodeLevel() {
		return nodeLevel;
	}

	public void setNodeLevel(Integer nodeLevel) {
		this.nodeLevel = nodeLevel;
	}

	public RequirementService getRequirementService() {
		return requirementService;
	}

	public void setRequirementService(RequirementService requirementService) {
		this.requirementService = requirementService;
	}
}
