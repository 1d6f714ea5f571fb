/*
 * Exposes JSON REST endpoints under the path "testCycle" for the test cycles of a test plan. They
 * list cycles, page through a cycle's runs as rendered HTML rows, render step HTML for one run,
 * apply a bulk status change, and group a cycle's runs under their root test suites as tree HTML.
 * They also add, trigger, poll and delete automation build details of a cycle. Each endpoint reads
 * the request, delegates storage and lookups to the injected services, and builds markup through
 * the helper classes. Most endpoints turn failures into a 500 response whose body is the exception
 * message. The resource keeps no request state between calls beyond the references passed to its
 * constructor.
 */
package com.zalviria.synapse.rest;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.json.JSONObject;
import com.zalviria.synapse.bean.AutomationAppOutputBean;
import com.zalviria.synapse.bean.AutomationBuildDetailOutputBean;
import com.zalviria.synapse.bean.AutomationInputBean;
import com.zalviria.synapse.bean.AutomationRunStepOutputBean;
import com.zalviria.synapse.bean.HtmlResponseWrapper;
import com.zalviria.synapse.bean.MultipleDataResponseWrapper;
import com.zalviria.synapse.bean.TestCycleInputBean;
import com.zalviria.synapse.bean.TestCycleOutputBean;
import com.zalviria.synapse.bean.TestRunDisplayBean;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.bean.TestSuiteMemberOutputBean;
import com.zalviria.synapse.bean.TestSuiteOutputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.core.column.config.ColumnConfigOutputBean;
import com.zalviria.synapse.core.column.config.SynapseIssueBean;
import com.zalviria.synapse.core.column.config.service.ColumnConfigService;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.tree.bean.Span;
import com.zalviria.synapse.core.tree.bean.TreeLeaf;
import com.zalviria.synapse.core.tree.bean.TreeNode;
import com.zalviria.synapse.core.tree.bean.TreeRoot;
import com.zalviria.synapse.enums.AutomationRunStepEnum;
import com.zalviria.synapse.enums.TestRunStatusEnum;
import com.zalviria.synapse.enums.TestRunTypeEnum;
import com.zalviria.synapse.enums.TestSuiteMemberTypeEnum;
import com.zalviria.synapse.exception.ApplicationAccessException;
import com.zalviria.synapse.helper.TestPlanReportHelper;
import com.zalviria.synapse.manager.PermissionUtil;
import com.zalviria.synapse.service.ActiveJobService;
import com.zalviria.synapse.service.ConfigService;
import com.zalviria.synapse.service.IntegrationService;
import com.zalviria.synapse.service.IntegrationServiceFactory;
import com.zalviria.synapse.service.TestCycleService;
import com.zalviria.synapse.service.TestRunService;
import com.zalviria.synapse.service.TestSuiteService;
import com.zalviria.synapse.web.panel.CycleSummaryViewHelper;
import com.zalviria.synapse.web.panel.TestCycleTreeHelper;
import com.zalviria.synapse.web.panel.TestRunHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Requests and responses are declared as JSON. getTestSteps still returns a JSON document already
 * serialised to a string, and several endpoints return HTML wrapped in a bean.
 */
@Path("testCycle")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class TestCycleREST {

    /**
     * Handlers log the exception message at error level and the full stack trace at debug level,
     * so stack traces only appear when debug logging is enabled.
     */
    private static final Logger log = Logger.getLogger(TestCycleREST.class);

    private final TestCycleService testCycleService;
    private final TestRunService testRunService;
    private final TestSuiteService testSuiteService;
    private final ColumnConfigService columnConfigService;

    /**
     * Unlike the other dependencies this field is not final, but the shown code assigns it only in
     * the constructor.
     */
    private IssueManager issueManager;
    private final I18nHelper i18n;
    private final ConfigService configService;
    private final PermissionUtil permissionUtil;
    private final ActiveJobService activeJobService;
    private final SynapseConfig synapseConfig;
    private final IntegrationServiceFactory integrationServiceFactory;

    private final RendererManager rendererManager;

    /**
     * Every collaborator arrives through this constructor and is stored unchanged. The handlers
     * therefore share only these service references and read no other fields.
     */
    public TestCycleREST(TestCycleService testCycleService, TestRunService testRunService, IssueManager issueManager,
                         I18nHelper i18n, ConfigService configService, RendererManager rendererManager,
                         PermissionUtil permissionUtil, ActiveJobService activeJobService,
                         TestSuiteService testSuiteService, SynapseConfig synapseConfig,
                         IntegrationServiceFactory integrationServiceFactory, ColumnConfigService columnConfigService) {
        this.testCycleService = testCycleService;
        this.testRunService = testRunService;
        this.issueManager = issueManager;
        this.i18n = i18n;
        this.configService = configService;
        this.rendererManager = rendererManager;
        this.permissionUtil = permissionUtil;
        this.activeJobService = activeJobService;
        this.testSuiteService = testSuiteService;
        this.synapseConfig = synapseConfig;
        this.integrationServiceFactory = integrationServiceFactory;
        this.columnConfigService = columnConfigService;
    }

    /**
     * Resolves the plan by its current issue key and returns its active cycles as JSON. Any
     * exception during the lookup becomes a 500 response carrying the exception message.
     */
    @GET
    @Path("getTestCycles")
    public Response getTestCycles(@QueryParam("testPlanKey") String testPlanKey) {
        try {
            Issue testPlan = issueManager.getIssueByCurrentKey(testPlanKey);
            List<TestCycleOutputBean> testCycleBeans = testCycleService.getActiveCycles(testPlan.getId());
            return Response.ok(testCycleBeans).build();
        } catch (Exception e) {
            log.debug(e.getMessage(), e);
            log.error(e.getMessage());
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    /**
     * Returns one page of a cycle's runs as concatenated HTML rows, plus paging figures the client
     * uses to request the next page. A pageNumber of 0 asks for the last page.
     */
    @GET
    @Path("getCycleRuns")
    public Response getCycleRuns(@QueryParam("cycleId") Integer cycleId, @QueryParam("pageNumber") Integer pageNumber,
                                 @Context HttpServletRequest request) {
        List<TestRunOutputBean> testRunOutputBeans;
        String html = "";
        try {
            testRunOutputBeans = new ArrayList<>();
            // The page size is fixed here and is used both for the fetch and for the paging
            // arithmetic below, so the two must stay in step.
            int recordsPerPage = 100;
            // The service receives the caller's pageNumber, including 0. The last-page rewrite
            // below happens after this call and only affects the returned figures.
            testRunOutputBeans = testRunService.getTestRunsOfCycle(cycleId, pageNumber, recordsPerPage);

            int recordCount = testRunService.getTestRunCount(cycleId);
            // With 250 runs and pageNumber 0, the page becomes 250 / 100 + 1 = 3. The remaining
            // count then becomes 250 - 300 = -50. A missing pageNumber fails unboxing here at the
            // latest and ends in the generic catch.
            if (pageNumber == 0) {
                pageNumber = recordCount / recordsPerPage + 1;
            }
            // Counts runs after the current page. For page 1 of 250 runs this is 250 - 100 = 150.
            int remRecords = recordCount - pageNumber * recordsPerPage;
            // HTML is only built when runs exist and both the cycle and its plan resolve.
            // Otherwise the response still carries the counts with an empty html string.
            if (testRunOutputBeans != null && testRunOutputBeans.size() > 0) {
                TestCycleOutputBean testCycleOutputBean = testCycleService.getCycle(cycleId);
                if (testCycleOutputBean != null) {
                    Issue testPlan = issueManager.getIssueObject(testCycleOutputBean.getTpId());
                    if (testPlan != null) {
                        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
                        // Uses the logged-in user's column layout for the plan's project and the
                        // "test-cycle" view, falling back to the default layout for that view when
                        // the user has none.
                        ColumnConfigOutputBean columnConfigOutputBean = columnConfigService.getColumnConfig(user.getId(), testPlan.getProjectId(), "test-cycle");
                        if (columnConfigOutputBean == null) {
                            columnConfigOutputBean = columnConfigService.getDefaultColumnConfig("test-cycle");
                        }
                        // The permission and state flags are computed once per request rather than
                        // per row, because they depend only on the plan and the cycle.
                        boolean hasManagePermission = TestRunHelper.hasManagePermission(permissionUtil, testPlan);
                        boolean isReadOnly = TestRunHelper.isReadOnly(permissionUtil, testPlan);
                        boolean executable = TestRunHelper.isExecutable(permissionUtil, testPlan, testCycleOutputBean);
                        boolean hasExecutePermission = TestRunHelper.hasExecutePermission(permissionUtil, testPlan);
                        boolean isCycleReadOnly = TestRunHelper.isCycleReadOnly(testCycleOutputBean);
                        boolean isDraft = TestRunHelper.isDraft(testCycleOutputBean);
                        for (TestRunOutputBean testRunBean : testRunOutputBeans) {
                            boolean display = true;
                            // Runs without a test case are hidden only while the cycle status is
                            // exactly "Draft". In other statuses they are still rendered.
                            if (testRunBean.getTestCase() == null && "Draft".equals(testCycleOutputBean.getStatus())){
                                display = false;
                            }
                            if(display) {
                                TestRunDisplayBean displayBean = new TestRunDisplayBean(testRunBean);
                                SynapseIssueBean synapseIssueBean = new SynapseIssueBean(testRunBean.getTestCase(), columnConfigOutputBean);
                                displayBean.setSynapseIssueBean(synapseIssueBean);
                                // Each visible run is appended as one HTML fragment in the order
                                // the service returned them. The context path keeps generated
                                // links relative to the application root.
                                html += TestRunHelper.getTestRunHtml(displayBean, hasManagePermission, isReadOnly, executable, hasExecutePermission, isCycleReadOnly, isDraft, request.getContextPath());
                            }
                        }
                    }
                }
            }
            log.debug("testRunOutputBeans:" + testRunOutputBeans);
            // The returned page number is one past the page just served, so it is the page the
            // client should request next.
            MultipleDataResponseWrapper responseWrapper = new MultipleDataResponseWrapper(html);
            responseWrapper.setShowAll(true);
            responseWrapper.setTotalRecords(recordCount);
            responseWrapper.setRemainingRecords(remRecords);
            responseWrapper.setPageNumber(pageNumber + 1);
            return Response.ok(responseWrapper).build();
        } catch (InvalidDataException e) {
            log.error(e.getMessage());
            log.debug(e.getMessage(), e);
            return Response.serverError().entity(e.getMessage()).build();
        } catch (Exception e) {
            log.error(e.getMessage());
            log.debug(e.getMessage(), e);
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    /**
     * Renders the step table for one run as HTML inside a JSON object under "responseText". Any
     * path that does not render ends in a 500 response with the body "failure".
     */
    @GET
    @Path("getTestSteps")
    public Response getTestSteps(@QueryParam("testRunId") String testRunIdAsStr,
                                 @QueryParam("columnCount") String columnCount,
                                 @QueryParam("testPlan") String testPlan) {
        JSONObject result = new JSONObject();
        try {
            // isNumeric accepts only digits, so signs and blanks are rejected here. A digit string
            // too long for an int still makes parseInt throw, and the catch reports that.
            if (StringUtils.isNotBlank(testRunIdAsStr) && StringUtils.isNumeric(testRunIdAsStr)) {
                Integer tRunId = Integer.parseInt(testRunIdAsStr);
                Integer runType = testRunService.getTestRunType(tRunId);
                // Only the MANUAL type renders iteration steps. Every other run type, including a
                // null type, takes the automation-step branch.
                if (TestRunTypeEnum.MANUAL.getValue().equals(runType)) {
                    TestRunOutputBean testRun = testRunService.getTestRun(tRunId);

                    // The client may send the literal text "undefined" for a missing column count,
                    // which is treated like an absent value. Such a request falls through to the
                    // "failure" response.
                    if (StringUtils.isNotBlank(columnCount) && !"undefined".equalsIgnoreCase(columnCount)) {
                        int colCount = Integer.parseInt(columnCount);
                        String html = TestPlanReportHelper.getTestStepsHtml(tRunId, testRun.getTestRunIterations(), colCount, i18n, configService, rendererManager, testPlan);
                        result.put("responseText", html);
                        return Response.ok(result.toString()).build();
                    }

                } else {
                    List<AutomationRunStepOutputBean> tRunSteps = testRunService.getAutomationRunSteps(tRunId);

                    // Uses the same column-count guard as the manual branch. A non-numeric count
                    // makes parseInt throw, and the generic catch handles it.
                    if (StringUtils.isNotBlank(columnCount) && !"undefined".equalsIgnoreCase(columnCount)) {
                        int colCount = Integer.parseInt(columnCount);
                        String html = TestPlanReportHelper.getAutomationStepsHtml(tRunId, tRunSteps, colCount, i18n, configService, rendererManager, testPlan);
                        result.put("responseText", html);
                        return Response.ok(result.toString()).build();
                    }
                }
            }
            return Response.serverError().entity("failure").build();
        } catch (Exception e) {
            log.debug(e.getMessage(), e);
            log.error(e.getMessage());
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    /**
     * The body is a comma-separated list of run ids, for example "12,15,20", which becomes [12,
     * 15, 20]. The ids are not trimmed, so "12, 15" fails on " 15" and ends in a 500. A blank body
     * changes nothing and still returns SUCCESS.
     */
    @POST
    @Path("bulkStatusUpdate")
    public Response bulkStatusUpdate(@QueryParam("cycleId") Integer cycleId, @QueryParam("status") String status,
                                     @QueryParam("progressKey") String progressKey, String selectedRunIds) {
        try {
            if (StringUtils.isNotBlank(selectedRunIds) && selectedRunIds.length() > 0) {
                String[] selectedRunsArr = selectedRunIds.split(",");
                List<Integer> runIds = new ArrayList<>();
                for (String selectedRun : selectedRunsArr) {
                    Integer runId = Integer.parseInt(selectedRun);
                    runIds.add(runId);
                }
                // Registers the caller-supplied progress key before the update uses it. If
                // registration fails with InvalidDataException, the failure is only logged at
                // debug level and the status update still runs.
                try {
                    activeJobService.createKey(progressKey, null);
                } catch (InvalidDataException e) {
                    log.debug("move test suite -  excption : " + e.getMessage(), e);
                }
                // Hands the progress key to the update together with the parsed ids and the raw
                // status string.
                testRunService.updateTestRunStatus(progressKey, runIds, status);
            }
            return Response.ok("SUCCESS").build();
        } catch (InvalidDataException e) {
            log.error(e.getMessage());
            log.debug(e.getMessage(), e);
            return Response.serverError().entity(e.getMessage()).build();
        } catch (Exception e) {
            log.debug(e.getMessage(), e);
            log.error(e.getMessage());
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    /**
     * Builds one HTML tree for each root test suite that contains runs of the cycle. A root's
     * direct test-case members carry their runs, while nested suites appear as a node for the
     * suite one level below the root.
     */
    @GET
    @Path("getRunsWithHierarchy")
    public Response getRunsWithHierarchy(@QueryParam("projectId") String projectId, @QueryParam("cycleId") String cycleId,
                                         @Context HttpServletRequest request) {
        // The linked map keeps roots in the order they are first met. Whether a suite met again
        // reuses its entry depends on how TestSuiteOutputBean defines equality.
        Map<TestSuiteOutputBean, List<TestSuiteMemberOutputBean>> rootTestSuites = new LinkedHashMap<>();
        String allRootHtml = "";
        try {
            // Fetches the cycle's runs with page 1 and a record count of 0, unlike the paged
            // endpoint above, which passes 100.
            List<TestRunOutputBean> testRunOutputBeans = testRunService.getTestRunsOfCycle(Integer.valueOf(cycleId), 1, 0);
            if (testRunOutputBeans != null) {
                for (TestRunOutputBean testRunBean : testRunOutputBeans) {
                    // Runs whose test case no longer resolves to an issue are skipped entirely.
                    Issue testCase = issueManager.getIssueObject(testRunBean.getTestCaseId());
                    if (testCase != null) {
                        List<TestSuiteOutputBean> testSuites = testSuiteService.getTestSuitesInTestCase(testRunBean.getTestCaseId());
                        for (TestSuiteOutputBean testSuite : testSuites) {
                            TestSuiteMemberOutputBean testSuiteAsMember = testSuiteService.getMemberRepresentation(testSuite.getID());
                            // A suite with no member representation is treated as a root itself.
                            // Only the member entries that match this run's test case are recorded
                            // under it.
                            if (testSuiteAsMember == null) {
                                List<TestSuiteMemberOutputBean> members = testSuite.getTestCaseMembers();
                                if (members != null) {
                                    for (TestSuiteMemberOutputBean testCaseMember : members) {
                                        // Compares ids as long values so that two boxed numbers
                                        // with the same value still match.
                                        if (testCaseMember.getMemberId().longValue() == testRunBean.getTestCaseId().longValue()) {
                                            if (rootTestSuites.get(testSuite) == null) {
                                                List<TestSuiteMemberOutputBean> testCasemembers = new ArrayList<>();
                                                rootTestSuites.put(testSuite, testCasemembers);
                                            }
                                            // Attaches this cycle's run for the member. The member
                                            // is added even when no run is found.
                                            TestRunOutputBean testRunOutputBean = testRunService.getTestRun(Integer.valueOf(cycleId), testCaseMember.getMemberId());
                                            if (testRunOutputBean != null) {
                                                testCaseMember.addTestRun(testRunOutputBean);
                                            }
                                            rootTestSuites.get(testSuite).add(testCaseMember);
                                        }
                                    }
                                }
                            } else {
                                // For a nested suite, the entry is created under its root. Only
                                // the branch below the root that leads to this suite is recorded.
                                TestSuiteOutputBean rootTestSuite = testSuiteService.getRootTestSuite(testSuiteAsMember.getID());
                                if (rootTestSuites.get(rootTestSuite) == null) {
                                    List<TestSuiteMemberOutputBean> members = new ArrayList<>();
                                    rootTestSuites.put(rootTestSuite, members);
                                }
                                // The path joins suite ids with "->". For "4->9->17", the second
                                // id, 9, names the suite added as a node. A path with fewer than
                                // two ids adds nothing.
                                String rootPath = testSuiteService.getRootPath(testSuite.getID());
                                if (StringUtils.isNotBlank(rootPath)) {
                                    String[] subTestSuiteIds = rootPath.split("->");
                                    if (subTestSuiteIds != null && subTestSuiteIds.length >= 2) {
                                        TestSuiteOutputBean level1TestSuite = testSuiteService.getTestSuite(Integer.valueOf(subTestSuiteIds[1]));
                                        TestSuiteMemberOutputBean level1Member = testSuiteService.getMemberRepresentation(level1TestSuite.getID());
                                        // The contains check stops the same branch node from being
                                        // added once per run. It relies on
                                        // TestSuiteMemberOutputBean equality.
                                        if (!rootTestSuites.get(rootTestSuite).contains(level1Member)) {
                                            rootTestSuites.get(rootTestSuite).add(level1Member);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (rootTestSuites != null && rootTestSuites.size() > 0) {
                    for (TestSuiteOutputBean testSuite : rootTestSuites.keySet()) {
                        // Each root is rendered at depth 0, and the result is cast to TreeRoot to
                        // set its display options. The cycle id is passed so that generated
                        // controls target this cycle.
                        TreeNode root = TestCycleTreeHelper.createRoot("grouped-leaves", "test-cycle",
                                testSuite, request.getContextPath(), 0, synapseConfig, i18n, "select", cycleId);
                        ((TreeRoot) root).setShowName(true);
                        ((TreeRoot) root).setShowCaption(false);
                        ((TreeRoot) root).setFontLarge(false);
                        ((TreeRoot) root).setFontBold(true);
                        // Reloads all test-case members below the root, across every nesting
                        // level, for this cycle and the logged-in user. These feed the badge count
                        // and the status bar.
                        List<TestSuiteMemberOutputBean> transitiveMembers = testSuiteService.getTransitiveTestCaseMembers(testSuite.getID(), Integer.valueOf(cycleId), ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());

                        if(transitiveMembers != null && transitiveMembers.size() > 0) {
                            // Only the first run of each member is counted, and the comparison
                            // ignores case. For 5 members with runs "Passed", "passed", "Failed",
                            // "Retest" and none, the counts are passed 2, failed 1, others 0. The
                            // badge still shows 5.
                            int passedCount = 0, failedCount = 0, notTestedCount = 0, blockedCount = 0;

                            for(TestSuiteMemberOutputBean member : transitiveMembers) {
                                List<TestRunOutputBean> runs = member.getTestRuns();
                                if(runs != null && runs.size() > 0) {
                                    TestRunOutputBean run = runs.get(0);

                                    if (run.getStatus().equalsIgnoreCase("passed")) {
                                        passedCount++;
                                    } else if (run.getStatus().equalsIgnoreCase("failed")) {
                                        failedCount++;
                                    } else if (run.getStatus().equalsIgnoreCase("not tested")) {
                                        notTestedCount++;
                                    } else if (run.getStatus().equalsIgnoreCase("blocked")) {
                                        blockedCount++;
                                    }
                                }
                            }
                            // Read-only badge showing how many members sit below the root, across
                            // all levels.
                            Span childrenCountSpan = new Span();
                            childrenCountSpan.setId("count-" + String.valueOf(testSuite.getID()));
                            childrenCountSpan.setName(String.valueOf(transitiveMembers.size()));
                            childrenCountSpan.setStyle("vertical-align:middle;border: 0px;disabled:true;width: 25px;");
                            childrenCountSpan.setTextBox(false);
                            childrenCountSpan.setReadOnly(true);
                            childrenCountSpan.setCssClass("member-counter ajs-dirty-warning-exempt aui-badge syn-aui-badge syn-tool-tip");
                            childrenCountSpan.addAttribute("synToolTip", i18n.getText("synapse.project.panel.ts.tool.tip.child.count"));
                            root.addUpperRowItem("childrenCountSpan-" + testSuite.getID(), childrenCountSpan);

                            // An empty canvas element that carries the four counts and the status
                            // colours as data attributes. The client side draws the bar from these
                            // values.
                            Span stackBarSpan = new Span();
                            stackBarSpan.setId("stack-bar-" + root.getTreeName());
                            stackBarSpan.setDisplayType("canvas");
                            stackBarSpan.setStyle("vertical-align:middle;min-height:15px;min-width:200px;");
                            stackBarSpan.setReadOnly(true);
                            stackBarSpan.setCssClass("stack-bar-test-suite-run-stats");
                            stackBarSpan.addAttribute("data-passed-count", String.valueOf(passedCount));
                            stackBarSpan.addAttribute("data-failed-count", String.valueOf(failedCount));
                            stackBarSpan.addAttribute("data-nottested-count", String.valueOf(notTestedCount));
                            stackBarSpan.addAttribute("data-blocked-count", String.valueOf(blockedCount));

                            stackBarSpan.addAttribute("data-passed-color", TestRunStatusEnum.PASSED.getLozenge().getColor());
                            stackBarSpan.addAttribute("data-failed-color", TestRunStatusEnum.FAILED.getLozenge().getColor());

                            stackBarSpan.addAttribute("data-nottested-color",TestRunStatusEnum.NOT_TESTED.getLozenge().getColor());
                            stackBarSpan.addAttribute("data-blocked-color", TestRunStatusEnum.BLOCKED.getLozenge().getColor());
                            root.addUpperRowItem("stackBarSpan-" + root.getTreeName(), stackBarSpan);

                            // A project badge is added only when the request names a project that
                            // differs from the suite's own project. A non-numeric projectId makes
                            // Long.valueOf throw, which fails the whole request.
                            if(StringUtils.isNotBlank(projectId) && Long.valueOf(projectId).longValue() != testSuite.getProjectId().longValue()) {
                                Project project = ComponentAccessor.getProjectManager().getProjectObj(testSuite.getProjectId());
                                if (project != null) {
                                    Span projectSpan = new Span();
                                    projectSpan.setId("project-" + String.valueOf(testSuite.getID()));
                                    projectSpan.setName(project.getName());
                                    projectSpan.setStyle("vertical-align:middle;border:0px;disabled:true;");
                                    projectSpan.setTextBox(false);
                                    projectSpan.setReadOnly(true);
                                    projectSpan.setCssClass("member-counter ajs-dirty-warning-exempt aui-badge syn-aui-badge syn-tool-tip");
                                    projectSpan.addAttribute("synToolTip", project.getName());
                                    root.addUpperRowItem("projectSpan-" + root.getTreeName(), projectSpan);
                                }
                            }
                        }

                        // Roots whose recorded member list is empty produce no HTML at all, even
                        // when the stats spans above were built.
                        List<TestSuiteMemberOutputBean> members = rootTestSuites.get(testSuite);
                        if (members != null && members.size() > 0) {
                            // Sorts the map's own list in place using the member type's natural
                            // ordering, which sets the order of the rendered children.
                            Collections.sort(members);
                            for (TestSuiteMemberOutputBean member : members) {
                                // Suite members become expandable nodes labelled with their
                                // cycle-specific member count. All other members become run
                                // leaves, and a leaf the helper declines to build is skipped.
                                if (member.getMemberType().equals(TestSuiteMemberTypeEnum.TESTSUITE.getValue())) {
                                    int memberCount = testSuiteService.getTransitiveTestCaseMembersCount(member.getMemberId().intValue(), Integer.valueOf(cycleId), ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
                                    TreeNode subNode = TestCycleTreeHelper.createNode(root.getTreeName(), "grouped-leaves", "test-cycle",
                                            root, member, request.getContextPath(), 1, synapseConfig, i18n, "select", memberCount, cycleId, testSuiteService);
                                    subNode.setCssClass("test-cycle-suite");
                                    root.addTreeItem(subNode);
                                } else {
                                    TreeLeaf leaf = TestCycleTreeHelper.createLeaf(root.getTreeName(), "grouped-leaves", "test-cycle", root, member, request.getContextPath(), 1,
                                            synapseConfig, i18n, "select", permissionUtil);
                                    if (leaf == null) { continue; }
                                    leaf.setCssClass("test-cycle-run");
                                    root.addTreeItem(leaf);
                                }
                            }
                            // Root fragments are appended in the map's insertion order.
                            allRootHtml = allRootHtml + TestCycleTreeHelper.getRootHtml(root, request.getContextPath(), i18n, "select");
                        }
                    }
                }
            }
            // When the cycle has no runs, the response is an empty HTML wrapper rather than an
            // error.
            return Response.ok(new HtmlResponseWrapper(allRootHtml)).build();
        } catch (Exception e) {
            log.debug(e.getMessage(), e);
            log.error(e.getMessage(), e);
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    /**
     * Creates the automation detail for a cycle and returns the rendered row for it. A trigger key
     * is required; without one, a localized 500 error is returned.
     */
    @POST
    @Path("addAutomationCycle")
    public Response addAutomationCycle(final AutomationInputBean automationInputBean) {
        String html = "";
        try {
            if (automationInputBean.getTriggerKey() != null) {
                TestCycleInputBean cycleInputBean = new TestCycleInputBean();
                cycleInputBean.setId(automationInputBean.getCycleId());
                cycleInputBean.setApplicationId(automationInputBean.getAppId());
                cycleInputBean.setTriggerKey(automationInputBean.getTriggerKey());
                cycleInputBean.setTestType(automationInputBean.getTestType());
                // New automation entries start in the READY execution state.
                // triggerAutomationTesting later moves them to RUNNING.
                cycleInputBean.setExecutionStatus(AutomationRunStepEnum.READY.getValue());

                // The returned cycle supplies both the plan id used for permission checks and the
                // build details that the row renders.
                TestCycleOutputBean cycleOutputBean = testCycleService.createCycleAutomationDetail(cycleInputBean);
                Issue testPlanIssue = issueManager.getIssueObject(cycleOutputBean.getTpId());
                CycleSummaryViewHelper cycleSummaryViewHelper = new CycleSummaryViewHelper();
                html = cycleSummaryViewHelper.getAutomationRowHtml(cycleOutputBean, cycleOutputBean.getBuildDetailBean(), permissionUtil, testPlanIssue);
            } else {
                return Response.serverError().entity(i18n.getText("synapse.web.panel.error.add.automationstep")).build();
            }
            return Response.ok(new HtmlResponseWrapper(html)).build();
        } catch (Exception e) {
            log.debug(e.getMessage(), e);
            log.error(e.getMessage());
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    /**
     * Starts the external build for one of the cycle's build details and then marks the cycle
     * RUNNING with that build. Only InvalidDataException is mapped to a 500 here; other exceptions
     * leave the method.
     */
    @Path("triggerAutomationTesting/{cycleId}/{appBuildId}")
    @PUT
    public Response triggerAutomationTesting(@PathParam("cycleId") Integer cycleId,
                                             @PathParam("appBuildId") Integer appBuildId) {
        log.info("Triggering automation testing with cycle id:" + cycleId);
        try {
            // An unknown cycle id is reported with the same localized message as an unknown build
            // id.
            TestCycleOutputBean cycleOutputBean = testCycleService.getCycle(cycleId);
            if(cycleOutputBean == null)  {
                throw new InvalidDataException(i18n.getText("errormessage.autorun.validation.invalid.runid"));
            }
            List<AutomationBuildDetailOutputBean> buildBeans = cycleOutputBean.getBuildDetailBean();
            AutomationAppOutputBean appOutputBean = null;
            AutomationBuildDetailOutputBean buildDetailOutputBean = null;
            // The loop does not stop at a match, so if several details share the id, the last one
            // wins. A null appBuildId matches nothing and is rejected below.
            for(AutomationBuildDetailOutputBean buildBean : buildBeans) {
                if(buildBean.getID().equals(appBuildId)) {
                    buildDetailOutputBean = buildBean;
                    appOutputBean = buildBean.getAutomationAppBean();
                }
            }
            if(appOutputBean == null || buildDetailOutputBean == null) {
                throw new InvalidDataException(i18n.getText("errormessage.autorun.validation.invalid.runid"));
            }
            // The app type of the matched build selects the integration implementation that
            // performs the trigger.
            IntegrationService integrationService = integrationServiceFactory.getService(appOutputBean.getAppType());
            String callBackUrl = buildDetailOutputBean.getCallBackUrl();
            // An unreachable application is rethrown as InvalidDataException with a localized
            // message. That means the cycle update below is skipped and the cycle is left
            // unchanged by this call.
            try {
                callBackUrl = integrationService.triggerCycleBuild(buildDetailOutputBean);
            } catch(ApplicationAccessException e) {
                log.error(e.getMessage());
                log.debug(e.getMessage(),e);
                throw new InvalidDataException(i18n.getText("synapse.web.panel.error.notreachable",e.getMessage()));
            }
            // Stores the callback URL returned by the trigger, the RUNNING state, the chosen build
            // and the current user as executor. This only happens after the trigger has succeeded.
            TestCycleInputBean cycleInputBean = new TestCycleInputBean();
            cycleInputBean.setId(cycleOutputBean.getID());
            cycleInputBean.setCallBackUrl(callBackUrl);
            cycleInputBean.setExecutionStatus(AutomationRunStepEnum.RUNNING.getValue());
            cycleInputBean.setAutoBuildDetailId(appBuildId);
            cycleInputBean.setExecutorId(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser().getId());
            testCycleService.editCycleAutomationDetail(cycleInputBean);
            return Response.ok().build();
        } catch (InvalidDataException e) {
            log.debug(e.getMessage(), e);
            log.error(e.getMessage());
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    /**
     * Takes a comma-separated list of suite ids, for example "3,7", in the body. It returns the
     * set of run ids in this cycle held by test cases anywhere under those suites.
     */
    @POST
    @Path("getRunsOfSuitesInACycle")
    public Response getRunsOfSuitesInACycle(@QueryParam("projectId") String projectId, @QueryParam("cycleId") String cycleId,
                                            String testSuiteIds, @Context HttpServletRequest request) {
        try {
            // Duplicate members across suites are merged by the member type's equality. The
            // Integer set below also merges duplicates by run id, so a case found under both 3 and
            // 7 with run 41 yields 41 once.
            Set<TestSuiteMemberOutputBean> members = new HashSet<>();
            Set<Integer> allMembers = new HashSet<>();
            if(StringUtils.isNotBlank(testSuiteIds)) {
                // Each id must parse as an integer, as must cycleId. Otherwise the generic catch
                // returns a 500.
                List<String> suiteIds = Arrays.asList(testSuiteIds.split(","));
                if(suiteIds != null && suiteIds.size() > 0) {
                    for(String testSuiteId : suiteIds) {
                        members.addAll(testSuiteService.getTransitiveTestCaseMembers(Integer.valueOf(testSuiteId), Integer.valueOf(cycleId), ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser()));
                    }
                }
                if(members.size() > 0) {
                    for (TestSuiteMemberOutputBean member : members) {
                        List<TestRunOutputBean> runs = member.getTestRuns();
                        if (runs != null && runs.size() > 0) {
                            // Only the first run of each member is reported, which matches how the
                            // tree stats count runs.
                            TestRunOutputBean run = runs.get(0);
                            allMembers.add(run.getID());
                        }
                    }
                }
            }
            // A blank body returns an empty JSON array.
            return Response.ok(allMembers).build();
        } catch (Exception e) {
            log.debug(e.getMessage(), e);
            log.error(e.getMessage(), e);
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    /**
     * Read-only poll that returns the executable state of one of the cycle's build details, so the
     * client can refresh its display while a build runs.
     */
    @Path("automationTestingRefresh/{cycleId}/{appBuildId}")
    @GET
    public Response automationTestingRefresh(@PathParam("cycleId") Integer cycleId,
                                             @PathParam("appBuildId") Integer appBuildId) {
        log.info("Refreshing automation cycleId with id:" + cycleId);
        try {
            TestCycleOutputBean cycleOutputBean = testCycleService.getCycle(cycleId);
            if(cycleOutputBean == null)  {
                throw new InvalidDataException(i18n.getText("errormessage.autorun.validation.invalid.runid"));
            }
            List<AutomationBuildDetailOutputBean> buildBeans = cycleOutputBean.getBuildDetailBean();
            AutomationBuildDetailOutputBean buildDetailOutputBean = null;
            // Uses the same lookup as the trigger endpoint: the last detail with a matching id
            // wins, and no match becomes a 500 with the invalid-id message.
            for(AutomationBuildDetailOutputBean buildBean : buildBeans) {
                if(buildBean.getID().equals(appBuildId)) {
                    buildDetailOutputBean = buildBean;
                }
            }
            if(buildDetailOutputBean == null) {
                throw new InvalidDataException(i18n.getText("errormessage.autorun.validation.invalid.runid"));
            }
            return Response.ok(buildDetailOutputBean.getExecutableState()).build();
        } catch (InvalidDataException e) {
            log.debug(e.getMessage(), e);
            log.error(e.getMessage());
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    /**
     * Deletes one automation build detail by its id. Only InvalidDataException from the service
     * becomes a 500 with its message; other exceptions leave the method.
     */
    @Path("deleteAutomationIntegration/{automationbuildId}")
    @DELETE
    public Response deleteAutomationIntegration(@PathParam("automationbuildId") Integer automationbuildId) {
        log.info("deleteAutomationIntegration with id:" + automationbuildId);
        try {
            testCycleService.deleteCycleAutomationDetail(automationbuildId);
            return Response.ok().build();
        } catch (InvalidDataException e) {
            log.debug(e.getMessage(), e);
            log.error(e.getMessage());
            return Response.serverError().entity(e.getMessage()).build();
        }
    }
}
