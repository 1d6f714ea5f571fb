/*
 * Builds the rendering context for a project's requirement-suite tree panel. getContextMap takes
 * the project from the request's projectKey parameter and sets a mismatch flag by comparing Jira's
 * requirement count with the counts held by the requirement and suite services. It then assembles
 * a TreeRoot with two toolbar buttons and a trunk. Up to 25 top-level requirements from
 * RequirementSuiteHelper are added as nodes or leaves, and every root suite is added as a branch.
 * Last, it adds the configured Requirement issue types as comma-joined ids, names and icon URLs.
 */
package com.zalviria.synapserm.web.panel;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.core.config.SynapseConfig;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.tree.bean.Span;
import com.zalviria.synapse.core.tree.bean.TreeBranch;
import com.zalviria.synapse.core.tree.bean.TreeLeaf;
import com.zalviria.synapse.core.tree.bean.TreeNode;
import com.zalviria.synapse.core.tree.bean.TreeRoot;
import com.zalviria.synapse.core.tree.bean.TreeTrunk;
import com.zalviria.synapserm.bean.ReqRelationOutputBean;
import com.zalviria.synapserm.bean.ReqSuiteOutputBean;
import com.zalviria.synapserm.bean.ReqSuiteTreeBranchInputBean;
import com.zalviria.synapserm.bean.ReqSuiteTreeLeafInputBean;
import com.zalviria.synapserm.bean.ReqSuiteTreeNodeInputBean;
import com.zalviria.synapserm.bean.ReqSuiteTreeRootInputBean;
import com.zalviria.synapserm.bean.ReqSuiteTreeTrunkInputBean;
import com.zalviria.synapserm.helper.CommonHelper;
import com.zalviria.synapserm.helper.RequirementTreeHelper;
import com.zalviria.synapserm.service.RequirementService;
import com.zalviria.synapserm.service.RequirementSuiteService;
import com.zalviria.synapserm.util.PluginUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * The collaborators are set once in the constructor and only read afterwards; everything tied to a
 * single request lives in local variables of getContextMap.
 */
public class RequirementSuiteContextProvider extends AbstractJiraContextProvider {

	private static final Logger log = Logger.getLogger(RequirementSuiteContextProvider.class);

	protected final RequirementService requirementService;
	protected final RequirementSuiteService requirementSuiteService;
	protected final ProjectManager projectManager;
	protected final SearchService searchService;
	protected final I18nHelper i18nHelper;
	protected final SynapseConfig synapseConfig;
	protected final RequirementTreeHelper requirementTreeHelper;
	
	
	/**
	 * Every collaborator arrives through the constructor and is stored unchanged in a final field.
	 */
	public RequirementSuiteContextProvider(RequirementService requirementService,
			RequirementSuiteService requirementSuiteService, ProjectManager projectManager,
			SearchService searchService,I18nHelper i18nHelper, SynapseConfig synapseConfig,
			RequirementTreeHelper requirementTreeHelper) {
		super();
		this.requirementService = requirementService;
		this.requirementSuiteService = requirementSuiteService;
		this.projectManager = projectManager;
		this.searchService = searchService;
		this.i18nHelper = i18nHelper;
		this.synapseConfig = synapseConfig;
		this.requirementTreeHelper = requirementTreeHelper;
	}


	@Override
	public Map<String, Object> getContextMap(ApplicationUser user, JiraHelper jiraHelper) {
		// Starting from a copy of the context params leaves the caller's map untouched while
		// keeping its entries available to the template.
		Map<String, Object> contextMap = new HashMap<String, Object>(jiraHelper.getContextParams());
		String projectKey = jiraHelper.getRequest().getParameter("projectKey");
		HttpServletRequest request = jiraHelper.getRequest();
		// A missing or unknown key leaves project null, which skips the counts and the tree and
		// keeps only the keys added after the if block.
		Project project = projectManager.getProjectByCurrentKey(projectKey);
		if (project != null) {
			contextMap.put("projectId", project.getId());
			contextMap.put("projectKey", projectKey);
			// The flag can only turn "true" inside the try, so an InvalidDataException from either
			// service leaves it "false".
			String mismatch = "false";
			int totalReqInProject = CommonHelper.getRequirementsCountInJIRA(user, project, searchService, synapseConfig);
			try {
				int configuredReqCount = requirementService.getUniqueChildRequirementsCount(project.getId());
				int countInSuite = requirementSuiteService.getUniqueChildRequirementsCount(project.getId());
				// For example, 40 requirements in Jira against 30 from the requirement service
				// plus 10 in suites gives 40, so no mismatch; with 8 in suites the sum is 38 and
				// mismatch becomes "true".
				configuredReqCount = configuredReqCount + countInSuite;
				if (configuredReqCount != totalReqInProject) {
					mismatch = "true";
				}
			} catch (InvalidDataException e) {
				log.debug(e.getMessage(), e);
				log.error(e.getMessage());
			}
			// This flag depends only on the Jira search count, not on the service counts above.
			if (totalReqInProject == 0) {
				contextMap.put("noRequirements", "true");
			} else {
				contextMap.put("noRequirements", "false");
			}
			contextMap.put("mismatch", mismatch);
			// Size of the first batch of top-level requirements; pageNumber 2 is put into the
			// context afterwards as the next page to fetch.
			short numberOfRecords = 25;
			try {
				// A null filter list asks for the unfiltered root requirements, already stripped
				// of suite members by the helper.
				List<ReqRelationOutputBean> rootRequirements = RequirementSuiteHelper
						.getRootRequirements(project.getId(), requirementSuiteService, requirementService, null);
				int rootChildCount = 0;
				// The root stands for the project rather than an issue: issue and parent ids are
				// "0", the project id is a string and the level is 0.
				ReqSuiteTreeRootInputBean rootInputBean = new ReqSuiteTreeRootInputBean();
				rootInputBean.setTreeType("branch-n-leaves");
				rootInputBean.setCategory("requirement-suite-tree");
				rootInputBean.setIssueId("0");
				rootInputBean.setParentIssueId("0"); 
				rootInputBean.setProjectId(String.valueOf(project.getId()));
				rootInputBean.setName("");
				rootInputBean.setContextPath(request.getContextPath());
				rootInputBean.setNodeLevel(0);
				rootInputBean.setRequirementService(requirementService);
				
				TreeRoot root = requirementTreeHelper.createSimpleRoot(rootInputBean);
				root.setNameEditable(false);
				// The tree name carries the project id, and the trunk, node, leaf and branch beans
				// all copy it as their tree id, so it must be set before any of them is built.
				root.setTreeName("synapse-tree-req-" + project.getId());
				Span createSuiteSpan = new Span();
				createSuiteSpan.setAnchor(true);
				// parentSuiteId=0 opens the create-suite page for a top-level suite in this
				// project.
				createSuiteSpan.setHref(request.getContextPath()+"/secure/ShowCreateSuite.jspa?parentSuiteId=0&project="+projectKey);
				createSuiteSpan.setName(i18nHelper.getText("synapserm.req.suite.create.title"));
				createSuiteSpan.setCssClass("aui aui-button syn-inline-dialog-req-suite-trigger");
				root.addUpperRowItem("createSuite", createSuiteSpan);
				
				Span exportSpan = new Span();
				exportSpan.setAnchor(true);
				exportSpan.setHref("javascript:void(0)" );
				// The button has no target URL; clicking it calls exportFilteredRequirements with
				// this project's key.
				exportSpan.addEvent("onclick", "exportFilteredRequirements('"+projectKey+"')");
				exportSpan.setName(i18nHelper.getText("synapse.web.panel.req.export.all"));
				exportSpan.setCssClass("aui aui-button");
				root.addUpperRowItem("exportSpan", exportSpan);
				
				ReqSuiteTreeTrunkInputBean trunkInputBean = new ReqSuiteTreeTrunkInputBean();
				trunkInputBean.setTreeId(root.getTreeName());
				trunkInputBean.setTreeType(root.getTreeType());
				trunkInputBean.setCategory(root.getCategory());
				trunkInputBean.setRoot(root);
				
				// Suites hang off this trunk, whereas requirements are added to the root directly
				// through addTreeItem.
				TreeTrunk trunk = requirementTreeHelper.createTrunk(trunkInputBean);
				root.addTrunk(trunk);
				
				if (rootRequirements != null) {
					rootChildCount = rootRequirements.size();
					// Count of root requirements beyond the first batch; for example, 40 root
					// requirements give 15.
					contextMap.put("moreRecords", rootChildCount - numberOfRecords);
					List<ReqRelationOutputBean> extract = null;
					int startRecord = 0;
					int endIndex = startRecord + numberOfRecords;
					// With 40 requirements this takes subList(0, 25); with 10 it takes subList(0,
					// 10), so the end index never exceeds the list size.
					if (endIndex < rootRequirements.size()) {
						extract = rootRequirements.subList(startRecord, endIndex);
					} else {
						extract = rootRequirements.subList(startRecord, rootRequirements.size());
					}
					for (ReqRelationOutputBean requirement : extract) {
						// A requirement with children becomes an expandable node and one without
						// becomes a leaf; both sit at level 1 and take the project id from
						// root.getKey3().
						int childCount = requirementService.getChildrenCount(requirement.getChild());
						if (childCount > 0) {
							ReqSuiteTreeNodeInputBean nodeInputBean = new ReqSuiteTreeNodeInputBean();
							nodeInputBean.setTreeId(root.getTreeName());
							nodeInputBean.setTreeType(root.getTreeType());
							nodeInputBean.setCategory(root.getCategory());
							nodeInputBean.setParent(root);
							nodeInputBean.setRequirement(requirement.getChildIssue());
							nodeInputBean.setContextPath(request.getContextPath());
							nodeInputBean.setNodeLevel(1);
							nodeInputBean.setRequirementService(requirementService);
							nodeInputBean.setI18nHelper(i18nHelper);
							nodeInputBean.setSynapseConfig(synapseConfig);
							nodeInputBean.setProjectId(root.getKey3());
							
							TreeNode node = requirementTreeHelper.createNode(nodeInputBean);
							
							root.addTreeItem(node);
						} else {
							ReqSuiteTreeLeafInputBean leafInputBean = new ReqSuiteTreeLeafInputBean();
							leafInputBean.setTreeId(root.getTreeName());
							leafInputBean.setTreeType(root.getTreeType());
							leafInputBean.setCategory(root.getCategory());
							leafInputBean.setParent(root);
							leafInputBean.setRequirement(requirement.getChildIssue());
							leafInputBean.setContextPath(request.getContextPath());
							leafInputBean.setNodeLevel(1);
							leafInputBean.setRequirementService(requirementService);
							leafInputBean.setI18nHelper(i18nHelper);
							leafInputBean.setSynapseConfig(synapseConfig);
							leafInputBean.setProjectId(root.getKey3());
							
							TreeLeaf leaf = requirementTreeHelper.createLeaf(leafInputBean);
							
							root.addTreeItem(leaf);
						}
					}
					// Root suites are not paged: each one returned becomes a level-1 branch in
					// edit mode.
					Collection<ReqSuiteOutputBean> suites = requirementSuiteService.getRootSuites(project.getId());
					if (suites != null) {
						for (ReqSuiteOutputBean suite : suites) {
							ReqSuiteTreeBranchInputBean branchInputBean = new ReqSuiteTreeBranchInputBean();
							branchInputBean.setTreeId(root.getTreeName());
							branchInputBean.setTreeType(root.getTreeType());
							branchInputBean.setCategory(root.getCategory());
							branchInputBean.setSuite(suite);
							branchInputBean.setContextPath(request.getContextPath());
							branchInputBean.setNodeLevel(1);
							branchInputBean.setMode("edit");
							branchInputBean.setRequirementSuiteService(requirementSuiteService);
							branchInputBean.setI18nHelper(i18nHelper);
							branchInputBean.setSynapseConfig(synapseConfig);
							TreeBranch branch = requirementTreeHelper.createBranch(branchInputBean);
							trunk.addBranch(branch);
						}
					}
					contextMap.put("root", root);
				} else {
					// With no root-requirement list the root is marked invisible, but its trunk
					// still receives the suite branches and the root still goes into the context.
					root.setVisible(false);
					Collection<ReqSuiteOutputBean> rootSuites = requirementSuiteService.getRootSuites(project.getId());
					if (rootSuites != null) {
						for (ReqSuiteOutputBean suite : rootSuites) {
							ReqSuiteTreeBranchInputBean branchInputBean = new ReqSuiteTreeBranchInputBean();
							branchInputBean.setTreeId(root.getTreeName());
							branchInputBean.setTreeType(root.getTreeType());
							branchInputBean.setCategory(root.getCategory());
							branchInputBean.setSuite(suite);
							branchInputBean.setContextPath(request.getContextPath());
							branchInputBean.setNodeLevel(1);
							branchInputBean.setMode("edit");
							branchInputBean.setRequirementSuiteService(requirementSuiteService);
							branchInputBean.setI18nHelper(i18nHelper);
							branchInputBean.setSynapseConfig(synapseConfig);
							TreeBranch branch = requirementTreeHelper.createBranch(branchInputBean);
							trunk.addBranch(branch);
						}
					}
					contextMap.put("root", root);
				}
			} catch (InvalidDataException e) {
				log.debug(e.getMessage(), e);
				log.error(e.getMessage());
			}
			contextMap.put("pageNumber", 2);
			contextMap.put("contextPath", jiraHelper.getRequest().getContextPath());
		}
		// These entries are set whether or not the project was found, so projectKey may be null
		// here.
		contextMap.put("projectKey", projectKey);
		contextMap.put("contextPath", jiraHelper.getRequest().getContextPath());
		contextMap.put("pluginKey", PluginUtil.getPluginKey());
		
		contextMap.put("treeContext", "requirement-suite-context");
		
		// Collect the configured Requirement issue types as comma-separated ids, names and icon URLs
		String reqTypeIds = "";
		String reqTypeNames = "";
		String reqTypeUrls = "";
		// Each configured id is resolved through the ConstantsManager; ids with no matching issue
		// type are skipped.
		List<String> requirementIds = this.synapseConfig.getIssueTypeIds("Requirement");
		for(String id: requirementIds) {
			IssueConstant reqIssueConstant = ComponentAccessor.getConstantsManager().getConstantObject(ConstantsManager.CONSTANT_TYPE.ISSUE_TYPE.getType(), id);
			if(reqIssueConstant!=null) {
				reqTypeIds += ","+reqIssueConstant.getId();
				reqTypeNames += ","+reqIssueConstant.getName();
				reqTypeUrls += ","+reqIssueConstant.getIconUrl();
			}
		}
		// Each value was built with a leading comma, which is stripped here; for example, ids
		// 10001 and 10002 give ",10001,10002" and then "10001,10002".
		if(!"".equals(reqTypeIds.trim())) {
			reqTypeIds = reqTypeIds.substring(1);
			reqTypeNames = reqTypeNames.substring(1);
			reqTypeUrls = reqTypeUrls.substring(1);
		}
		
		// The three keys are added only when at least one issue type resolved; otherwise the
		// template finds none of them.
		if(reqTypeIds!=null && !"".equals(reqTypeIds.trim())) {
			contextMap.put("reqTypeId", reqTypeIds);
			contextMap.put("reqTypeName", reqTypeNames);
			contextMap.put("reqIconUrl", reqTypeUrls);
		}
		
		return contextMap;
	}
}
