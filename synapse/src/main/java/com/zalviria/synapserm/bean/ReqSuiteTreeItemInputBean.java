/*
 * Parameter holder for producing tree items under a suite node. It holds the tree identity, the
 * parent node, the requirement relations to show, context path and level, filters, and the
 * services, configuration, i18n helper and permission utility used with them. All fields start
 * null and are set one by one, and the class performs no checks.
 */
package com.zalviria.synapserm.bean;

import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.core.config.SynapseConfig;
import com.zalviria.synapse.core.tree.bean.TreeFilterItem;
import com.zalviria.synapse.core.tree.bean.TreeNode;
import com.zalviria.synapse.core.util.PermissionUtil;
import com.zalviria.synapserm.service.RequirementService;

import java.util.Collection;
import java.util.List;

public class ReqSuiteTreeItemInputBean {
	
	private String treeId;
	
	private String treeType;
	
	private String category;
	
	private TreeNode parentNode;
	
	/**
	 * The getter returns the very collection passed to the setter, so changes made through either
	 * reference are seen by both.
	 */
	private Collection<ReqRelationOutputBean> requirements;
	
	private String contextPath;
	
	/**
	 * Boxed, so null means the level was never set.
	 */
	private Integer nodeLevel;
	
	private RequirementService requirementService;
	
	private SynapseConfig synapseConfig;
	
	private I18nHelper i18nHelper;
	
	/**
	 * Permission helper carried with the data; this bean never calls it.
	 */
	private PermissionUtil permissionUtil;

	/**
	 * The filter list is stored by reference, not copied, and a null list and an empty list stay
	 * distinct here.
	 */
	private List<TreeFilterItem> filters;
	
	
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

	public TreeNode getParentNode() {
		return parentNode;
	}

	public void setParentNode(TreeNode parentNode) {
		this.parentNode = parentNode;
	}

	public Collection<ReqRelationOutputBean> getRequirements() {
		return requirements;
	}

	public void setRequirements(Collection<ReqRelationOutputBean> requirements) {
		this.requirements = requirements;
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

	public SynapseConfig getSynapseConfig() {
		return synapseConfig;
	}

	public void setSynapseConfig(SynapseConfig synapseConfig) {
		this.synapseConfig = synapseConfig;
	}

	public I18nHelper getI18nHelper() {
		return i18nHelper;
	}

	public void setI18nHelper(I18nHelper i18nHelper) {
		this.i18nHelper = i18nHelper;
	}

	public PermissionUtil getPermissionUtil() {
		return permissionUtil;
	}

	public void setPermissionUtil(PermissionUtil permissionUtil) {
		this.permissionUtil = permissionUtil;
	}
	public List<TreeFilterItem> getFilters() {
		return filters;
	}

	public void setFilters(List<TreeFilterItem> filters) {
		this.filters = filters;
	}
	
}
