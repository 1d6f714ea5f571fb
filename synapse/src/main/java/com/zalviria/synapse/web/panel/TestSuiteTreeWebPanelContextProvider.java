/*
 * Builds the template context for a Jira web panel that shows a test suite as an editable tree.
 * getContextMap reads testSuiteId, projectKey and projectId from the current request and loads the
 * suite through TestSuiteService. It then builds a root node and a trunk with TestSuiteTreeHelper,
 * and adds labels, counts and test case issue type details to the map. The injected service,
 * config and I18nHelper are shared by every call. Any exception is logged, and the map is returned
 * with whatever entries were added before the failure.
 */
package com.zalviria.synapse.web.panel;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.bean.TestSuiteOutputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.constant.SynapseIssueType;
import com.zalviria.synapse.core.tree.bean.TreeNode;
import com.zalviria.synapse.service.TestSuiteService;
import com.zalviria.synapse.util.PluginUtil;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class TestSuiteTreeWebPanelContextProvider extends AbstractJiraContextProvider {

    private final static Logger log = Logger.getLogger(TestSuiteTreeWebPanelContextProvider.class);

    private TestSuiteService testSuiteService;
    private SynapseConfig synapseConfig;
    private I18nHelper i18n;    

    // - PUBLIC --------------------------------------------------------------------------------------------------------
    public TestSuiteTreeWebPanelContextProvider(TestSuiteService testSuiteService,SynapseConfig synapseConfig,I18nHelper i18n) {
        this.testSuiteService = testSuiteService;
        this.synapseConfig = synapseConfig;
        this.i18n = i18n;
    }

    /**
     * @see com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider#getContextMap(ApplicationUser, JiraHelper)
     */
    public Map<String, Object> getContextMap(ApplicationUser user, JiraHelper jiraHelper) {
        // Starts from a copy of jiraHelper's context params, so the panel's own keys are layered
        // on top of them and can override them.
        Map<String, Object> contextMap = new HashMap<String, Object>(jiraHelper.getContextParams());
        log.debug("Edit test suite starts .....");
        try{
            HttpServletRequest request = jiraHelper.getRequest();
            String contextPath = request.getContextPath();
            contextMap.put("request", request);
            
            String testSuiteId = request.getParameter("testSuiteId");
            String projectKey = request.getParameter("projectKey");
            String projectId = request.getParameter("projectId");            
            // Integer.valueOf throws NumberFormatException when testSuiteId is absent or not
            // numeric. The catch below then returns only the original params plus the "request"
            // entry.
            TestSuiteOutputBean testSuite = testSuiteService.getTestSuite(Integer.valueOf(testSuiteId));

            // When the service finds no suite, no tree or label keys are added, and the template
            // receives only the params and the request.
            if(testSuite != null){
                String testSuiteName = testSuite.getName();
                    contextMap.put("testSuite", testSuite);
                    contextMap.put("isCloneSupported",PluginUtil.isCloneSupported());
                    // The tree id is derived from the suite ID, so ID 42 gives
                    // "synapse-tree-ts-42".
                    String treeId = "synapse-tree-ts-" + testSuite.getID();
                    TreeNode root = TestSuiteTreeHelper.createRoot(treeId, "grouped-leaves", "test-suite", testSuite, contextPath, 0, synapseConfig, i18n, "edit", testSuiteService);
                    // The trunk takes the root's tree name and is built at level 1 under the
                    // level-0 root. The trunk, not the root, is what goes into the map under
                    // "root".
                    TreeNode tree = TestSuiteTreeHelper.createTrunk(root.getTreeName(), "grouped-leaves", "test-suite", root, testSuite, contextPath, 1, synapseConfig, i18n, "edit", null, null,null,testSuiteService);                          
                   
                    contextMap.put("mode", "edit");
                    contextMap.put("root", tree);
                    contextMap.put("treeContext", "test-suite-context");
                    contextMap.put("expandAllEnabled", true);
                    contextMap.put("i18n", i18n);
                    contextMap.put("testSuiteName", testSuiteName);
                    contextMap.put("projectKey", projectKey);
                    contextMap.put("projectId", projectId);
                    contextMap.put("contextPath", request.getContextPath());
                    contextMap.put("addTestSuite", i18n.getText("synapse.test.suite.tooltip.add.ts"));
                    contextMap.put("addTestCase", i18n.getText("synapse.test.suite.tooltip.add.tc"));
                    contextMap.put("linkTestCase", i18n.getText("synapse.test.suite.tooltip.link.tc"));
                    contextMap.put("testCaseCount", testSuite.getTestCaseCountForHierarchy());
                    contextMap.put("linkIssueType", getLinkIssueType());
                    contextMap.put("linkIssueName", i18n.getText("synapse.web.panel.label.tpm.name"));
                    // Looks up the test case issue type by the name stored in config under the
                    // test case key. If the lookup yields null, getId throws a
                    // NullPointerException and the type id, name and icon entries are left out.
                    IssueConstant testCaseIssueConstant = ComponentAccessor.getConstantsManager().getIssueConstantByName(ConstantsManager.CONSTANT_TYPE.ISSUE_TYPE.getType(), synapseConfig.getPropertyValue(SynapseIssueType.TEST_CASE.getName()));
                    contextMap.put("testCaseTypeId", testCaseIssueConstant.getId());
                    contextMap.put("testCaseTypeName", testCaseIssueConstant.getName());
                    String iconUrl = "";
                    // Prefixes the icon URL with the context path when Jira runs under one. For
                    // example, "/jira" plus an icon path of "/images/x.png" gives
                    // "/jira/images/x.png".
                    if(StringUtils.isBlank(contextPath)){
                        iconUrl = testCaseIssueConstant.getIconUrl();
                    } else {
                        iconUrl = contextPath + testCaseIssueConstant.getIconUrl();
                    }
                    contextMap.put("testCaseIconUrl", iconUrl);                   
            } 
        } catch(Exception exception){
                // The full stack trace is written only at debug level, while the error level
                // records just the message.
                log.debug(exception.getMessage(), exception);
                log.error(exception.getMessage());
        }
        return contextMap;
    }

    // - PRIVATE -------------------------------------------------------------------------------------------------------
  
    private String getLinkIssueType(){
        // The fixed English name is passed to PluginUtil, which resolves it to localized issue
        // type names using the config; the result is exposed to the template as "linkIssueType".
        final String testCaseName = "Test Case";
        return PluginUtil.getLocalizedIssueTypeNames(synapseConfig, testCaseName);
    }
}
