/*
 * Builds the Velocity context for the traceability report page of the project named by the
 * request's projectKey parameter. The i18n helper, the localized requirement and test plan type
 * names and the raw key are always added. Project details, browsable projects, statuses,
 * priorities and a filter component are added only when the key resolves to a project. The filter
 * component carries the project id, the traceability module, the callback names for adding,
 * editing, deleting, clearing and applying filters, and the current user's saved filters.
 */
package com.zalviria.synapse.web.panel;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.filter.SynapseFilterComponentDisplayBean;
import com.zalviria.synapse.core.filter.SynapseFilterModuleEnum;
import com.zalviria.synapse.core.filter.SynapseFilterOutputBean;
import com.zalviria.synapse.core.filter.service.SynapseFilterService;
import com.zalviria.synapse.util.PluginUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class TraceabilityReportContextProvider extends AbstractJiraContextProvider {
    
    private static final Logger log = Logger.getLogger(TraceabilityReportContextProvider.class);
    private final I18nHelper i18n;
    private final SynapseConfig synapseConfig;
    private final ProjectManager projectManager;
    private final PermissionManager permissionManager;
    private final SynapseFilterService synapseFilterService;
    
    public TraceabilityReportContextProvider(final I18nHelper i18n, final SynapseConfig synapseConfig, 
            final ProjectManager projectManager, final PermissionManager permissionManager, final SynapseFilterService synapseFilterService) {
        this.i18n = i18n;
        this.synapseConfig = synapseConfig;
        this.projectManager = projectManager;
        this.permissionManager = permissionManager;
        this.synapseFilterService = synapseFilterService;
    }
    
    @Override
    public Map<String, Object> getContextMap(final ApplicationUser user, final JiraHelper jiraHelper) {
        final HttpServletRequest request = jiraHelper.getRequest();
        final String projectKey = request.getParameter("projectKey");
        final Project project = projectManager.getProjectByCurrentKey(projectKey);
        // The map copies Jira's context params, so the keys added here sit alongside them.
        final Map<String, Object> contextMap = new HashMap<>(jiraHelper.getContextParams());
        contextMap.put("i18n", i18n);
        contextMap.put("requirementType", getRequirementTypes());
        contextMap.put("testPlanType", getTestPlanType());
        // projectKeyInCtx is set before the null check, so the page receives the key as requested
        // even when no project matches it.
        contextMap.put("projectKeyInCtx", projectKey);
        // An unknown or missing key returns here, so the page gets only the four keys above
        // besides the copied params.
        if (project == null) {
            return contextMap;
        }
        contextMap.put("projectNameInCtx", project.getName());
        contextMap.put("projectComponents", project.getComponents());
        contextMap.put("projectVersions", project.getVersions());
        // projects holds the projects the user may browse, not just the current one.
        contextMap.put("projects", getBrowsableProjects(user));
        contextMap.put("statuses", ComponentAccessor.getConstantsManager().getStatuses());
        contextMap.put("priorities", ComponentAccessor.getConstantsManager().getPriorities());
        
        final SynapseFilterComponentDisplayBean filterComponent = new SynapseFilterComponentDisplayBean(i18n.getText("synapse.filter.component.filter.label"));
        filterComponent.setContextPath(jiraHelper.getRequest().getContextPath());
        filterComponent.setProjectId(project.getId());
        filterComponent.setCategory("filter");
        filterComponent.setModule(SynapseFilterModuleEnum.TRACEABILITY);
        filterComponent.setAddFilterCallback("addTraceabilityFilter");
        filterComponent.setEditFilterCallback("editTraceabilityFilter");
        filterComponent.setDeleteFilterCallback("deleteTraceabilityFilter");
        filterComponent.setClearFilterCallback("clearTraceabilityFilter");
        filterComponent.setFilterCallback("filterTraceability");
        
        try {
            // Saved filters are fetched using the user id converted to a string, this project's id
            // and the traceability module name. On InvalidDataException the error is logged, and
            // the component is still added, just without filters.
            final List<SynapseFilterOutputBean> availableFilters = synapseFilterService.getFilters(String.valueOf(user.getId()), project.getId(), SynapseFilterModuleEnum.TRACEABILITY.getName());
            filterComponent.setFilters(availableFilters);
        } catch (final InvalidDataException e) {
            log.debug(e.getMessage(), e);
            log.error(e);
        }
        contextMap.put("filterComponent", filterComponent);
        return contextMap;
    }

    /**
     * Asks the permission manager for projects where the given user holds BROWSE_PROJECTS.
     */
    private Collection<Project> getBrowsableProjects(final ApplicationUser user) {
        return permissionManager.getProjects(ProjectPermissions.BROWSE_PROJECTS, user);
    }
    
    /**
     * Returns the configured Requirement issue type names as localized by PluginUtil;
     * getTestPlanType does the same for Test Plan.
     */
    private String getRequirementTypes() {
        return PluginUtil.getLocalizedIssueTypeNames(synapseConfig, "Requirement");
    }
    
    private String getTestPlanType() {
        return PluginUtil.getLocalizedIssueTypeNames(synapseConfig, "Test Plan");
    }
}
