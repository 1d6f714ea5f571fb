/*
 * Renders HTML fragments for the test suite screens. Each method starts from Jira's default
 * Velocity parameters, adds its own keys and renders one template through the VelocityManager.
 * getBranchesHtml and getBranchesHtmlWithPreSelected both hand off to getNext, which walks a
 * suite's members depth-first: it appends a leaf row for each test case whose issue still
 * resolves, and a node row followed by a recursive call for each child suite.
 * deleteTestSuiteRecursive walks the same tree through TestSuiteService, unlinking test cases and
 * deleting child suites before it removes the suite itself.
 */
package com.zalviria.synapse.web.panel;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapse.bean.TestPlanMemberOutputBean;
import com.zalviria.synapse.bean.TestSuiteBean;
import com.zalviria.synapse.bean.TestSuiteLabelOutputBean;
import com.zalviria.synapse.bean.TestSuiteMemberBean;
import com.zalviria.synapse.bean.TestSuiteMemberOutputBean;
import com.zalviria.synapse.bean.TestSuiteOutputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.constant.SynapseIssueType;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.enums.TestSuiteMemberTypeEnum;
import com.zalviria.synapse.service.TestPlanMemberService;
import com.zalviria.synapse.service.TestSuiteService;
import com.zalviria.synapse.util.PluginUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TestSuiteHelper {

    private final static Logger log = Logger.getLogger(TestSuiteHelper.class);

    /**
     * Each path is passed as the template name to getEncodedBody with an empty base path. The leaf
     * and node edit views are shared by getNext, getLeafMembersHtml and getSingleleBranchHtml.
     */
    private final static String TEST_SUITE_LABEL_VIEW = "/templates/web/action/testsuite/test-suite-label-view.vm";
    private final static String TEST_SUITE_MEMBER_EDIT_LEAF_VIEW = "/templates/web/action/testsuite/test-suite-edit-leaf-view.vm";
    private final static String TEST_SUITE_MEMBER_EDIT_NODE_VIEW = "/templates/web/action/testsuite/test-suite-edit-node-view.vm";    
    private final static String DISPLAY_TEST_SUITES = "/templates/web/action/testsuite/display-test-suites.vm";
    private static final String DISPLAY_TEST_SUITES_MOVE_COPY = "/templates/web/action/testsuite/display-test-suites_move_copy.vm";

    /**
     * Renders the label view for one suite; mode is handed to the template unchanged.
     */
    public static String getTestSuiteLabelHtml(TestSuiteOutputBean testSuiteBean, I18nHelper i18n, String mode) {
        log.debug("Fetching Test Suite label html for Test Suite " + testSuiteBean.getName());
        Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();

        List<TestSuiteLabelOutputBean> labels = testSuiteBean.getTestSuiteLabels();
        velocityParams.put("testSuiteId", testSuiteBean.getID());
        velocityParams.put("labels", labels);
        velocityParams.put("i18n", i18n);
        velocityParams.put("mode", mode);

        VelocityManager vm = ComponentAccessor.getVelocityManager();
        return vm.getEncodedBody("", TEST_SUITE_LABEL_VIEW, null, velocityParams);
    }

    /**
     * Renders only the node row for one suite, at nodeLevel exactly as given. getNext, by
     * contrast, adds one to the level for child suites.
     */
    public static String getSingleleBranchHtml(String memberId, TestSuiteOutputBean testSuiteBean, IssueManager issueManager, int nodeLevel, SynapseConfig synapseConfig) {
        Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();

        VelocityManager vm = ComponentAccessor.getVelocityManager();

        velocityParams.put("memberId", memberId);
        velocityParams.put("tsId", testSuiteBean.getID());
        velocityParams.put("testSuiteBean", testSuiteBean);
        velocityParams.put("nodeLevel", String.valueOf(nodeLevel));        
        // linkIssueType is the localized name of the "Test Case" issue type, and linkIssueName is
        // the configured property value for the test case issue type.
        velocityParams.put("linkIssueType", getLinkIssueType(synapseConfig));
        velocityParams.put("linkIssueName", synapseConfig.getPropertyValue(SynapseIssueType.TEST_CASE.getName()));
        return vm.getEncodedBody("", TEST_SUITE_MEMBER_EDIT_NODE_VIEW, null, velocityParams);
    }
    
    /**
     * Loads the test plan's current members as seen by the logged-in user, so that getNext can
     * mark test cases already in the plan with preSelect "true".
     */
    public static String getBranchesHtmlWithPreSelected(TestSuiteBean testSuiteBean, IssueManager issueManager, int nodeLevel, String contextPath, SynapseConfig synapseConfig, Issue testPlan, TestPlanMemberService testPlanMemberService, I18nHelper i18n) {
        List<TestPlanMemberOutputBean> testPlanMemberBeans =  TestPlanMemberViewHelper.getTestPlanMembers(testPlan, testPlanMemberService, issueManager, ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
        return getNext(testSuiteBean, issueManager, nodeLevel, contextPath, synapseConfig, testPlanMemberBeans, i18n);
    }

    public static String getBranchesHtml(TestSuiteBean testSuiteBean, IssueManager issueManager, int nodeLevel, String contextPath, SynapseConfig synapseConfig, I18nHelper i18n) {
        // An empty list makes getNext skip its preSelect step entirely, so this map never sets
        // that key.
        List<TestPlanMemberOutputBean> testPlanMemberBeans = Collections.emptyList();
        return getNext(testSuiteBean, issueManager, nodeLevel, contextPath, synapseConfig, testPlanMemberBeans, i18n);
    }
    
    /**
     * Returns the concatenated HTML for every member of testSuiteBean, in list order and
     * depth-first. Example: a root holding case A and suite S, where S holds case B, called with
     * nodeLevel 0, gives A at level "0" and S at level "1". The recursion for S then runs with
     * nodeLevel 1, so B renders at "1", the same level as its parent suite's node.
     */
    public static String getNext(TestSuiteBean testSuiteBean, IssueManager issueManager, int nodeLevel, String contextPath, SynapseConfig synapseConfig, List<TestPlanMemberOutputBean> testPlanMemberBeans, I18nHelper i18n) {
        int nodeIndent = nodeLevel;
        String html = "";
        // One map serves every member in this call and is never cleared. Keys set for an earlier
        // member, such as issue, preSelect or contextPath, stay visible to later templates unless
        // they are overwritten. Each recursive call builds its own map.
        Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();

        VelocityManager vm = ComponentAccessor.getVelocityManager();

        List<TestSuiteMemberBean> allMembers = testSuiteBean.getTestSuiteMembers();

        // Child suite nodes render one level deeper than this call's level, while test case leaves
        // keep the unincremented nodeLevel.
        nodeIndent ++;
        velocityParams.put("linkIssueType", getLinkIssueType(synapseConfig));
        velocityParams.put("linkIssueName", synapseConfig.getPropertyValue(SynapseIssueType.TEST_CASE.getName()));
        for(TestSuiteMemberBean testSuiteMemberBean : allMembers) {
            velocityParams.put("memberId", testSuiteMemberBean.getID());

            // A member that carries a test case issue is a leaf; any other member is handled as a
            // child suite.
            if(testSuiteMemberBean.getTestCaseIssue() != null) {
                // The issue is looked up again by its current key. If no issue is found, the
                // member contributes no HTML.
                Issue issue = issueManager.getIssueByCurrentKey(testSuiteMemberBean.getTestCaseIssue().getKey());
                if(issue != null) {
                    velocityParams.put("issue", issue);
                    velocityParams.put("nodeLevel", String.valueOf(nodeLevel));

                    // With a non-empty plan list, preSelect is set explicitly to "true" or "false"
                    // for each leaf, based on key membership.
                    if(testPlanMemberBeans.size() > 0) {
                        if(isAMemberAlready(testPlanMemberBeans, issue)) {
                            velocityParams.put("preSelect", "true");
                        } else {
                            velocityParams.put("preSelect", "false");
                        }
                    }
                    velocityParams.put("deleteTestCase", i18n.getText("synapse.test.suite.tooltip.del.tc"));
                    html += vm.getEncodedBody("", TEST_SUITE_MEMBER_EDIT_LEAF_VIEW, null, velocityParams);
                }
            } else {
                TestSuiteBean tsBean = testSuiteMemberBean.getTestSuiteBean();
                velocityParams.put("tsId", tsBean.getID());
                velocityParams.put("testSuiteBean", tsBean);
                velocityParams.put("nodeLevel", String.valueOf(nodeIndent));
                velocityParams.put("contextPath", contextPath);
                velocityParams.put("addTestSuite", i18n.getText("synapse.test.suite.tooltip.add.ts"));
                velocityParams.put("deleteTestSuite", i18n.getText("synapse.test.suite.tooltip.del.ts"));
                velocityParams.put("addTestCase", i18n.getText("synapse.test.suite.tooltip.add.tc"));
                velocityParams.put("linkTestCase", i18n.getText("synapse.test.suite.tooltip.link.tc"));
                html += vm.getEncodedBody("", TEST_SUITE_MEMBER_EDIT_NODE_VIEW, null, velocityParams);
                // The child suite's own rows follow directly after its node row, so the output is
                // a flat pre-order list. Recursion depth equals the nesting depth of the suites.
                html += getNext(tsBean, issueManager, nodeIndent, contextPath, synapseConfig, testPlanMemberBeans, i18n);
            }
        }
        return html;
    }

    /**
     * Matches by comparing the issue key with each plan member's test case key. It returns false
     * for a null list, a null issue or an empty list.
     */
    private static boolean isAMemberAlready(List<TestPlanMemberOutputBean> testPlanMemberBeans, Issue issue) {

        if(testPlanMemberBeans == null || issue == null) return false;

        for(TestPlanMemberOutputBean testPlanMemberBean : testPlanMemberBeans) {
            if(issue.getKey().equals(testPlanMemberBean.getTestCase().getKey())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Deletes depth-first. Test case members are unlinked from this suite, child suites are loaded
     * by member id and deleted recursively, and then the suite itself is removed. A null bean does
     * nothing. The method returns true whenever it completes; a service InvalidDataException
     * propagates and stops the walk part-way.
     */
    public static boolean deleteTestSuiteRecursive(TestSuiteService testSuiteService, TestSuiteOutputBean testSuiteBean) throws InvalidDataException {

        if(testSuiteBean != null) {
            List<TestSuiteMemberOutputBean> testSuiteMembers = testSuiteBean.getTestSuiteMembers();
            if(testSuiteMembers != null) {
                for(TestSuiteMemberOutputBean testSuiteMemberBean : testSuiteMembers) {
                    // Any member type other than the TESTCASE value is treated as a child suite
                    // whose id is in memberId.
                    if(testSuiteMemberBean.getMemberType().equals(TestSuiteMemberTypeEnum.TESTCASE.getValue())) {
                        testSuiteService.removeMember(testSuiteBean.getID(), testSuiteMemberBean.getTestCase().getId());
                    } else {
                        TestSuiteOutputBean outputBean = testSuiteService.getTestSuite(testSuiteMemberBean.getMemberId().intValue());
                        deleteTestSuiteRecursive(testSuiteService, outputBean);
                    }
                }
            }
            // Runs only after all members have been handled, so the suite is removed last.
            testSuiteService.remove( testSuiteBean.getID());
        }
        return true;
    }
    
    /**
     * Renders test case members only, at one fixed nodeLevel and with preSelect always "false".
     * Other member types, and cases whose issue is not found, produce nothing.
     */
    public static String getLeafMembersHtml(List<TestSuiteMemberOutputBean> members, IssueManager issueManager, int nodeLevel, I18nHelper i18n) {
        String html = "";

        Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();

        VelocityManager vm = ComponentAccessor.getVelocityManager();

        for(TestSuiteMemberOutputBean testSuiteMemberBean : members) {
            velocityParams.put("memberId", testSuiteMemberBean.getID());

            if(testSuiteMemberBean.getTestCase()!= null) {
                Issue issue = issueManager.getIssueByCurrentKey(testSuiteMemberBean.getTestCase().getKey());
                if(issue != null) {
                    velocityParams.put("issue", issue);
                    velocityParams.put("nodeLevel", String.valueOf(nodeLevel));
                    velocityParams.put("preSelect", "false");
                    velocityParams.put("deleteTestCase", i18n.getText("synapse.test.suite.tooltip.del.tc"));
                    html += vm.getEncodedBody("", TEST_SUITE_MEMBER_EDIT_LEAF_VIEW, null, velocityParams);
                }
            }
        }
        return html.toString();
    }
    
    /**
     * Renders the suite list view from the given beans and i18n helper.
     */
    public static String getTestSuitesHtml(List<TestSuiteOutputBean> testSuiteBeans, I18nHelper i18n) {
        Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
        velocityParams.put("i18n", i18n);
        velocityParams.put("testSuiteBeans", testSuiteBeans);
        VelocityManager vm = ComponentAccessor.getVelocityManager();
        return vm.getEncodedBody("", DISPLAY_TEST_SUITES, null, velocityParams);

    }
    /**
     * Looks up the localized name of the "Test Case" issue type through PluginUtil.
     */
    private static String getLinkIssueType(SynapseConfig synapseConfig) {
        return PluginUtil.getLocalizedIssueTypeNames(synapseConfig, "Test Case");
    }
    
    /**
     * Renders the move/copy target picker. sourcePage is always the fixed value
     * "TEST_SUITE_TREE_PAGE", and the source suite name and project id pass through unchanged.
     */
    public static String getTestSuitesForMoveOrCopyHtml(List<TestSuiteOutputBean> testSuites, I18nHelper i18n, String sourceTestSuiteName, String projectId) {

        Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();

        velocityParams.put("i18n", i18n);
        velocityParams.put("testSuites", testSuites);
        velocityParams.put("sourcePage", "TEST_SUITE_TREE_PAGE");
        velocityParams.put("sourceTestSuiteName", sourceTestSuiteName);
        velocityParams.put("projectId", projectId);

        VelocityManager vm = ComponentAccessor.getVelocityManager();
        return vm.getEncodedBody("", DISPLAY_TEST_SUITES_MOVE_COPY, null, velocityParams);
    }
}
