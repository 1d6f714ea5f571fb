/*
 * Parameter holder for one leaf in a suite tree: a single requirement Issue with its parent tree
 * item, tree identity, context path, level and project. The requirement service, i18n helper and
 * configuration are passed alongside. Fields start null and setters store values without checks.
 */
package com.zalviria.synapserm.bean;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.core.config.SynapseConfig;
import com.zalviria.synapse.core.tree.bean.TreeItem;
import com.zalviria.synapserm.service.RequirementService;

public class ReqSuiteTreeLeafInputBean {
	
	private String treeId;
	
	private String treeType;
	
	private String category;
	
	private TreeItem parent;
	
	/**
	 * Holds the Issue object itself, not its ID, and nothing here ties it to projectId.
	 */
	private Issue requirement;
	
	private String contextPath;
	
	/**
	 * Boxed Integer, null when the level was never set.
	 */
	private Integer nodeLevel;
	
	/**
	 * Service, i18n helper and configuration are held only to pass on; this bean calls none of
	 * them.
	 */
	private RequirementService requirementService;
	
	private I18nHelper i18nHelper;
	
	private SynapseConfig synapseConfig;
	
	/**
	 * Project identifier kept as a string, with no parsing here.
	 */
	private String projectId;

	public String getTreeId() {
		return treeId;
	}

	public void setTreeId(String treeId) {
		this.treeId = treeId;
	}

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

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}
	
}
