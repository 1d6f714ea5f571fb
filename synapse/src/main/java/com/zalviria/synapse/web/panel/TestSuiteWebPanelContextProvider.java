/*
 * Builds the Velocity context for a project's test suite panel from the request's projectKey, tab
 * and jql parameters. getContextMap resolves the project and collects its enabled root suites
 * followed by its disabled ones. It derives two flags from that combined list through the state
 * scans, and hasPermissionForImportExport combines a Jira project permission with a Synapse
 * permission. An exception during this work is logged, and the map is returned with whatever keys
 * were set before the failure, so templates must tolerate missing keys.
 */
package com.zalviria.synapse.web.panel;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.bean.TestSuiteOutputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.constant.SynapsePermission;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.enums.TestSuiteStateEnum;
import com.zalviria.synapse.manager.PermissionUtil;
import com.zalviria.synapse.service.TestSuiteService;
import com.zalviria.synapse.util.PluginUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class TestSuiteWebPanelContextProvider extends AbstractJiraContextProvider {

    private static final Logger log = Logger.getLogger(TestSuiteWebPanelContextProvider.class);

    private final TestSuiteService testSuiteService;
    private final ProjectManager projectManager;
    private final PermissionUtil permissionUtil;
    private final SynapseConfig synapseConfig;

    public TestSuiteWebPanelContextProvider(final ProjectManager projectManager, final TestSuiteService testSuiteService,
            final PermissionUtil permissionUtil, final SynapseConfig synapseConfig) {
        this.projectManager = projectManager;
        this.testSuiteService = testSuiteService;
        this.permissionUtil = permissionUtil;
        this.synapseConfig = synapseConfig;
    }

    @Override
    public Map<String, Object> getContextMap(ApplicationUser user, JiraHelper jiraHelper) {
        // Starts from a copy of the context params Jira supplies, so the panel's own keys are
        // added on top of them and returned together.
        final Map<String, Object> contextMap = new HashMap<>(jiraHelper.getContextParams());
        List<TestSuiteOutputBean> testSuites = null;
        try {
            // readOnly is the inverse of the license check: an invalid license gives true.
            contextMap.put("readOnly", !PluginUtil.hasValidLicense());
            final HttpServletRequest request = jiraHelper.getRequest();
            contextMap.put("request", request);
            // A missing or unknown projectKey leaves project null, so apart from the copied params
            // only readOnly and request reach the map.
            final String projectKey = request.getParameter("projectKey");
            final Project project = projectManager.getProjectByCurrentKey(projectKey);
            final String tab = request.getParameter("tab");
            final String jql = request.getParameter("jql");

            if (project != null) {
                contextMap.put("projectId", project.getId());
                boolean importPermission = hasPermissionForImportExport(project.getId());
                // Enabled root suites come first, and the disabled ones are appended to the same
                // list object the service returned; if that call yields null, the disabled list is
                // used alone.
                testSuites = testSuiteService.getAllRootTestSuitesWithDetails(project.getId());
                if (testSuites != null) {
                    testSuites.addAll(testSuiteService.getAllRootDisabledTestSuitesWithDetails(project.getId()));
                } else {
                    testSuites = testSuiteService.getAllRootDisabledTestSuitesWithDetails(project.getId());
                }
                contextMap.put("importPermission", importPermission);
                contextMap.put("testSuites", testSuites);
                contextMap.put("projectKey", projectKey);
                // Both flags scan the combined list, so a project with one enabled and one
                // disabled root suite gets true for each.
                contextMap.put("hasActiveTestSuites", hasActiveTestSuites(testSuites));
                contextMap.put("hasDisabledTestSuites", hasDisabledTestSuites(testSuites));
                String  testCaseType = PluginUtil.getLocalizedIssueTypeNames(synapseConfig, "Test Case");
                contextMap.put("testCaseType", testCaseType);
                // tab and jql are passed through only when present, so the keys are absent rather
                // than mapped to null otherwise.
                if (tab != null) {
                    contextMap.put("tab", tab);
                }
                if (jql != null) {
                    contextMap.put("jql", jql);
                }

                // hasPermission checks only MANAGE_TESTSUITES, unlike importPermission, which also
                // requires CREATE_ISSUES.
                contextMap.put("hasPermission", permissionUtil.hasSynapsePermission(project, SynapsePermission.MANAGE_TESTSUITES));
            }
        } catch (final InvalidDataException e) {
            log.debug(e.getMessage(), e);
            log.error(e);
        } catch (final Exception e) {
            log.debug(e.getMessage(), e);
            log.error(e);
        }
        return contextMap;

    }

    /**
     * Returns true at the first suite whose state string equals the ENABLED value; an empty list
     * gives false.
     */
    private boolean hasActiveTestSuites(List<TestSuiteOutputBean> testSuites) {
        for (TestSuiteOutputBean testSuite : testSuites) {
            if (testSuite.getState().equals(TestSuiteStateEnum.ENABLED.getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as hasActiveTestSuites but for the DISABLED value; an empty list gives false.
     */
    private boolean hasDisabledTestSuites(List<TestSuiteOutputBean> testSuites) {
        for (TestSuiteOutputBean testSuite : testSuites) {
            if (testSuite.getState().equals(TestSuiteStateEnum.DISABLED.getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks the project up again by id and takes the user from the authentication context rather
     * than from getContextMap's user argument. It returns true only when both the CREATE_ISSUES
     * project permission and the MANAGE_TESTSUITES Synapse permission hold.
     */
    private boolean hasPermissionForImportExport(Long projectId) {
        PermissionManager permissionManager = ComponentAccessor.getPermissionManager();
        ProjectPermissionKey projectPermissionKey = new ProjectPermissionKey("CREATE_ISSUES");
        Project project = ComponentAccessor.getProjectManager().getProjectObj(projectId);
        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        boolean createPermission = permissionManager.hasPermission(projectPermissionKey, project, user);
        com.zalviria.synapse.core.constant.SynapsePermission synapsePermission = SynapsePermission.getSynapsePermission(SynapsePermission.MANAGE_TESTSUITES.getKey());
        boolean synPermission = permissionUtil.hasSynapsePermission(project, synapsePermission);
        return createPermission && synPermission;
    }
}
