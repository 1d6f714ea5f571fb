/*
 * Parameter holder for building a suite branch in a tree. It bundles identifiers, a display name,
 * the tree level, the parent branch, the suite being shown and a mode, together with the i18n
 * helper, suite service and configuration that go with them. It has no logic: every field starts
 * null and each setter stores its argument unchecked.
 */
package com.zalviria.synapserm.bean;

import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.core.config.SynapseConfig;
import com.zalviria.synapse.core.tree.bean.TreeBranch;
import com.zalviria.synapserm.service.RequirementSuiteService;

public class ReqSuiteTreeBranchInputBean {
	
	private String treeType;
	
	private String category;
	
	/**
	 * Suite, parent and project identifiers are held as strings, and nothing here parses or
	 * validates them, so a non-numeric value passes through untouched.
	 */
	private String suiteId;
	
	private String parentId;
	
	private String projectId;
	
	private String name;
	
	private String contextPath;
	
	/**
	 * Boxed Integer, so an unset level reads as null rather than 0, and unboxing it without a
	 * check would throw NullPointerException.
	 */
	private Integer nodeLevel;
	
	private String treeId;
	
	private TreeBranch parentBranch;
	
	/**
	 * The suite wrapper is stored alongside suiteId, and no code here keeps the two in agreement.
	 */
	private ReqSuiteOutputBean suite;
	
	private String mode;
	
	private I18nHelper i18nHelper;
	
	/**
	 * Service and configuration references are held in the bean, so one object carries both data
	 * and dependencies.
	 */
	private RequirementSuiteService requirementSuiteService;
	
	private SynapseConfig synapseConfig;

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

	public String getSuiteId() {
		return suiteId;
	}

	public void setSuiteId(String suiteId) {
		this.suiteId = suiteId;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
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

	public String getTreeId() {
		return treeId;
	}

	public void setTreeId(String treeId) {
		this.treeId = treeId;
	}

	public TreeBranch getParentBranch() {
		return parentBranch;
	}

	public void setParentBranch(TreeBranch parentBranch) {
		this.parentBranch = parentBranch;
	}

	public ReqSuiteOutputBean getSuite() {
		return suite;
	}

	public void setSuite(ReqSuiteOutputBean suite) {
		this.suite = suite;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public I18nHelper getI18nHelper() {
		return i18nHelper;
	}

	public void setI18nHelper(I18nHelper i18nHelper) {
		this.i18nHelper = i18nHelper;
	}

	public RequirementSuiteService getRequirementSuiteService() {
		return requirementSuiteService;
	}

	public void setRequirementSuiteService(
			RequirementSuiteService requirementSuiteService) {
		this.requirementSuiteService = requirementSuiteService;
	}

	public SynapseConfig getSynapseConfig() {
		return synapseConfig;
	}

	public void setSynapseConfig(SynapseConfig synapseConfig) {
		this.synapseConfig = synapseConfig;
	}

}
