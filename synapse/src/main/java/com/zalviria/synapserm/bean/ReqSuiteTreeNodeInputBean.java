/*
 * Parameter holder for building a requirement node inside a suite tree. It carries the node's
 * identifiers as strings, its name, path and level, the parent tree item, the requirement Issue
 * and the relation linking it to a parent. The requirement service, i18n helper and configuration
 * travel with it. There is no logic: fields start null and each setter stores its argument as
 * given.
 */
package com.zalviria.synapserm.bean;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.core.config.SynapseConfig;
import com.zalviria.synapse.core.tree.bean.TreeItem;
import com.zalviria.synapserm.service.RequirementService;

public class ReqSuiteTreeNodeInputBean {

	private String treeId;

	private String treeType;

	private String category;

	/**
	 * Issue and parent issue identifiers are strings that are not parsed here. They sit beside
	 * requirement and reqRelation, and no code in this class keeps the string IDs and the objects
	 * consistent.
	 */
	private String issueId;

	private String parentIssueId;

	private String projectId;

	private String name;

	private String contextPath;

	/**
	 * Boxed, so an unset level is null rather than 0.
	 */
	private Integer nodeLevel;

	private TreeItem parent;

	private Issue requirement;

	private RequirementService requirementService;

	private I18nHelper i18nHelper;

	private SynapseConfig synapseConfig;

	/**
	 * Relation wrapper whose parent and child issues, if set, describe the node's link. Equality
	 * of such wrappers uses the relation ID only.
	 */
	private ReqRelationOutputBean reqRelation;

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

	public TreeItem getParent() {
		return parent;
	}

	public void setParent(TreeItem parent) {
		this.parent = parent;
	}

	public Issue getRequirement() {
		return requirement;
	}

	public void setRequirement(Issue requirement) {
		this.requirement = requirement;
	}

	public RequirementService getRequirementService() {
		return requirementService;
	}

	public void setRequirementService(RequirementService requirementService) {
		this.requirementService = requirementService;
	}

	public I18nHelper getI18nHelper() {
		return i18nHelper;
	}

	public void setI18nHelper(I18nHelper i18nHelper) {
		this.i18nHelper = i18nHelper;
	}

	public SynapseConfig getSynapseConfig() {
		return synapseConfig;
	}

	public void setSynapseConfig(SynapseConfig synapseConfig) {
		this.synapseConfig = synapseConfig;
	}

	public ReqRelationOutputBean getReqRelation() {
		return reqRelation;
	}

	public void setReqRelation(ReqRelationOutputBean reqRelation) {
		this.reqRelation = reqRelation;
	}

	public String getTreeId() {
		return treeId;
	}

	public void setTreeId(String treeId) {
		this.treeId = treeId;
	}
}
