/*
 * Builds the template context for a project's requirements panel. It reads the project key from
 * the request, flags when Jira holds more requirements than are configured, renders the first page
 * of the requirement tree, and gathers fix-version and component filter choices plus the user's
 * saved filters. It also joins the configured requirement issue types into comma-separated
 * strings. Every step writes into one map copied from the Jira context params, and an exception
 * stops further filling while the partly filled map is still returned.
 */
package com.zalviria.synapse.web.panel;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.constant.SynapseIssueType;
import com.zalviria.synapse.constant.SynapsePermission;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.filter.SynapseFilterComponentDisplayBean;
import com.zalviria.synapse.core.filter.SynapseFilterModuleEnum;
import com.zalviria.synapse.core.filter.SynapseFilterOutputBean;
import com.zalviria.synapse.core.filter.service.SynapseFilterService;
import com.zalviria.synapse.core.tree.bean.TreeFilterItem;
import com.zalviria.synapse.core.tree.bean.TreeLeaf;
import com.zalviria.synapse.core.tree.bean.TreeNode;
import com.zalviria.synapse.core.util.CommonConstant;
import com.zalviria.synapse.manager.PermissionUtil;
import com.zalviria.synapse.service.RequirementService;
import com.zalviria.synapse.service.RequirementStatisticsService;
import com.zalviria.synapse.service.TestCycleService;
import com.zalviria.synapse.service.TestRunService;
import com.zalviria.synapse.util.PluginUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * RequirementWebPanelContextProvider provides context information for the panel
 * in "Requirements" tab.
 */
public class RequirementWebPanelContextProvider extends AbstractJiraContextProvider {

    private static final Logger log = Logger.getLogger(RequirementWebPanelContextProvider.class);
    private final ProjectManager projectManager;
    private final RequirementService requirementService;
    private final SynapseConfig synapseConfig;
    private final I18nHelper i18nHelper;
    private final RequirementStatisticsService requirementStatisticsService;
    private final PermissionUtil permissionUtil;
    private final SynapseFilterService synapseFilterService;

    public RequirementWebPanelContextProvider(ProjectManager projectManager, RequirementService requirementService,
            SynapseConfig synapseConfig, I18nHelper i18nHelper, IssueManager issueManager,
            SearchService searchService, TestCycleService testCycleService, TestRunService testRunService,
            RequirementStatisticsService requirementStatisticsService, PermissionUtil permissionUtil,
            SynapseFilterService synapseFilterService) {
        this.projectManager = projectManager;
        this.requirementService = requirementService;
        this.synapseConfig = synapseConfig;
        this.i18nHelper = i18nHelper;
        this.requirementStatisticsService = requirementStatisticsService;
        this.permissionUtil = permissionUtil;
        this.synapseFilterService = synapseFilterService;
    }

    /**
     * Keys are added in order and every exception is caught at the end, so a failure midway leaves
     * earlier keys set and later ones absent; templates must cope with missing keys. readOnly is
     * set first, so it is present even when no project is found.
     */
    public Map<String, Object> getContextMap(ApplicationUser user, JiraHelper jiraHelper) {
        Map<String, Object> contextMap = new HashMap<String, Object>(jiraHelper.getContextParams());
        try {
            contextMap.put("readOnly", !PluginUtil.hasValidLicense());
            HttpServletRequest request = jiraHelper.getRequest();
            String projectKey = request.getParameter("projectKey");
            contextMap.put("treeContext", "requirement-context");
            // When no project matches the request's projectKey, the whole project section is
            // skipped and only readOnly, treeContext and the requirement type keys can be set.
            Project project = projectManager.getProjectByCurrentKey(projectKey);
            if (project != null) {
            	contextMap.put("projectId", project.getId());
                contextMap.put("projectKey", projectKey);
                // mismatch is a string, not a boolean. It becomes "true" only when fewer unique
                // child requirements are configured than Jira returns for this user; a null Jira
                // list counts as no mismatch.
                String mismatch = "false";
                List<Issue> allRequirementsInJIRA = this.requirementService.getRequirementsInJIRA(user, project);
                int configuredReqCount = this.requirementService.getUniqueChildRequirementsCount(project.getId());
                if (allRequirementsInJIRA != null && configuredReqCount < allRequirementsInJIRA.size()) {
                    mismatch = "true";
                }
                contextMap.put("mismatch", mismatch);
                int numberOfRecords = CommonConstant.PAGE_SIZE_25;
                List<Issue> allReqIssues = this.requirementService.getRequirements(project.getId(), 0L, null);
                int rootChildCount = allReqIssues.size();
                List<Issue> extract = null;
                int startRecord = 0;
                // Takes the first page only. With 30 root requirements and a page size of 25 this
                // is subList(0, 25); with 10 it falls to the else branch and is subList(0, 10).
                int endIndex = startRecord + numberOfRecords;
                if (endIndex < allReqIssues.size()) {
                    extract = allReqIssues.subList(startRecord, endIndex);
                } else {
                    extract = allReqIssues.subList(startRecord, allReqIssues.size());
                }

                // This is not clamped at zero, so 10 root requirements with a page size of 25 give
                // -15. A value of zero or less means there are no further pages, and page 2 is the
                // next one to request since page 1 is built here.
                contextMap.put("moreRecords", rootChildCount - numberOfRecords);
                contextMap.put("pageNumber", 2);
                contextMap.put("contextPath", jiraHelper.getRequest().getContextPath());
                // The root is the level-0 node with id "0". Its tree name includes the project id,
                // and each child is created at level 1 under that same tree name.
                TreeNode root = RequirementTreeHelper.createSimpleRoot("branch-n-leaves", "requirement", "0", "0", String.valueOf(project.getId()), "", request.getContextPath(), 0, this.requirementService,
                        this.synapseConfig);
                root.setNameEditable(false);
                root.setTreeName("synapse-tree-req-" + project.getId());
                for (Issue requirement : extract) {
                    // Requirements with children become expandable nodes and the rest become
                    // leaves. This costs one child-count query per requirement on the page.
                    int childCount = this.requirementService.getChildrenCount(requirement.getId());
                    if (childCount > 0) {
                        TreeNode node = RequirementTreeHelper.createNode(root.getTreeName(), "branch-n-leaves", "requirement", root, requirement, request.getContextPath(), 1,
                                this.requirementService, this.requirementStatisticsService, this.synapseConfig, this.i18nHelper, this.permissionUtil);
                        root.addTreeItem(node);
                    } else {
                        TreeLeaf leaf = RequirementTreeHelper.createLeaf(root.getTreeName(), "branch-n-leaves", "requirement", root, requirement, request.getContextPath(), 1, this.requirementService,
                                this.requirementStatisticsService, this.synapseConfig, this.i18nHelper, this.permissionUtil);
                        root.addTreeItem(leaf);
                    }
                }
                contextMap.put("root", root);
				// filter1, labelled with the sprint label below, is never filled here and reaches
				// the template as an empty set.
				Set<TreeFilterItem> filter1 = new LinkedHashSet<TreeFilterItem>();
                contextMap.put("filter1AfterPageLoad","true");
				List<Project> projects = new ArrayList<Project>();
				projects.add(project);
				// The true flag asks Jira to include archived versions as well.
				Collection<Version> fixedVersions = ComponentAccessor.getVersionManager()
						.getAllVersionsForProjects(projects, true);
                Set<TreeFilterItem> filter2 = new LinkedHashSet<TreeFilterItem>();
				// Each version becomes an item keyed by its id as a string with its name as the
				// value; the LinkedHashSet keeps the order the versions were returned in.
				if(fixedVersions != null && fixedVersions.size() > 0){
					for(Version version: fixedVersions){
						TreeFilterItem filter = new TreeFilterItem();
						filter.setKey(String.valueOf(version.getId()));
						filter.setValue(version.getName());
						filter2.add(filter);
					}
				}
				Set<TreeFilterItem> filter3 = new LinkedHashSet<TreeFilterItem>();
				Collection<ProjectComponent> components = project.getComponents();
				// Components are turned into items the same way as versions: id string as key,
				// name as value, in source order.
				if(components != null && components.size() > 0){
					for(ProjectComponent component: components){
						TreeFilterItem filter = new TreeFilterItem();
						filter.setKey(String.valueOf(component.getId()));
						filter.setValue(component.getName());
						filter3.add(filter);
					}
				}
                
                contextMap.put("filterEnabled", "true");

                SynapseFilterComponentDisplayBean filterComponent = new SynapseFilterComponentDisplayBean(i18nHelper.getText("synapse.filter.component.filter.label"));
                filterComponent.setContextPath(jiraHelper.getRequest().getContextPath());
                filterComponent.setProjectId(project.getId());
                filterComponent.setCategory("filter");
                filterComponent.setModule(SynapseFilterModuleEnum.REQUIREMENT);
                filterComponent.setAddFilterCallback("addTreeFilter");
                filterComponent.setEditFilterCallback("editRequirementFilter");
                filterComponent.setDeleteFilterCallback("deleteRequirementFilter");
                filterComponent.setClearFilterCallback("clearRequirementFilter");
                filterComponent.setFilterCallback("filterRequirement");

                // user.getId() runs before any null check, so an anonymous request throws here.
                // The generic catch then leaves filterComponent, the filter keys, hasPermission
                // and the requirement type keys unset.
                List<SynapseFilterOutputBean> availableFilters = synapseFilterService.getFilters(user.getId() + "", project.getId(),
                        SynapseFilterModuleEnum.REQUIREMENT.getName());
                // When the service returns null, the bean keeps whatever filter list it started
                // with.
                if (availableFilters != null) {
                    filterComponent.setFilters(availableFilters);
                }
                contextMap.put("filterComponent", filterComponent);
				contextMap.put("filter1Label",i18nHelper.getText("synapse.web.panel.req.filter.sprint.name"));
				contextMap.put("filter2Label",i18nHelper.getText("synapse.web.panel.req.filter.fix.version.name"));
				contextMap.put("filter3Label",i18nHelper.getText("synapse.web.panel.req.filter.component.name"));
				contextMap.put("filter1",filter1);
				contextMap.put("filter2",filter2);
				contextMap.put("filter3",filter3);
                contextMap.put("hasPermission", permissionUtil.hasSynapsePermission(project, SynapsePermission.MANAGE_REQUIREMENTS));
            }
            String reqTypeIds = "";
            String reqTypeNames = "";
            String reqTypeUrls = "";
			// Each configured value is looked up as an issue-type name, and names with no match
			// are skipped. For example, two matches with ids 10 and 11 build ",10,11", which the
			// substring(1) below trims to "10,11".
			List<String> requirementIds = this.synapseConfig.getPropertyValues(SynapseIssueType.REQUIREMENT.getKey());
            for(String id: requirementIds){
				IssueConstant reqIssueConstant = ComponentAccessor.getConstantsManager().getIssueConstantByName(ConstantsManager.CONSTANT_TYPE.ISSUE_TYPE.getType(), id);
            	if(reqIssueConstant != null){
            		reqTypeIds += "," + reqIssueConstant.getId();
            		reqTypeNames += "," + reqIssueConstant.getName();
            		reqTypeUrls += "," + reqIssueConstant.getIconUrl();
            	}
            }
            // The leading comma is removed only when at least one type matched; otherwise all
            // three strings stay empty and the keys below are not added.
            if(!"".equals(reqTypeIds.trim())){
            	reqTypeIds = reqTypeIds.substring(1);
            	reqTypeNames = reqTypeNames.substring(1);
            	reqTypeUrls = reqTypeUrls.substring(1);
            }
            if(reqTypeIds != null && !"".equals(reqTypeIds.trim())){
                contextMap.put("reqTypeId", reqTypeIds);
                contextMap.put("reqTypeName", reqTypeNames);
                contextMap.put("reqIconUrl", reqTypeUrls);
            }
			
        } catch (InvalidDataException e) {
            log.debug(e.getMessage(), e);
            log.error(e);
        } catch (Exception e) {
            log.debug(e.getMessage(), e);
            log.error(e);
        }
        return contextMap;
    }
}
