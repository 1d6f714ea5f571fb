/*
 * Serves JSON REST endpoints under testplansummary that feed test-plan dashboards. They return
 * HTML fragments for cycle, resolved-plan and unresolved-plan summaries, built by the view
 * helpers, and chart data for cyclewise defects, per-user executions and defect trends. The chart
 * endpoints pull history records from TestRunService and collate them into the inner counter beans
 * (ExecutionBean, DefectBean), keyed by executor name or by calendar day. They then copy the
 * counts into the inner @XmlRootElement classes that become the response body. Most failures come
 * back as HTTP 500 responses with localized text from I18nHelper rather than as thrown exceptions.
 */
package com.zalviria.synapse.rest;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.bean.ChartJSDataSet;
import com.zalviria.synapse.bean.ChartJSPieDataSet;
import com.zalviria.synapse.bean.DataMapResponseWrapper;
import com.zalviria.synapse.bean.DefectStatBean;
import com.zalviria.synapse.bean.HtmlResponseWrapper;
import com.zalviria.synapse.bean.TestCycleOutputBean;
import com.zalviria.synapse.bean.TestCycleSummaryDisplayBean;
import com.zalviria.synapse.bean.TestPlanInputBean;
import com.zalviria.synapse.bean.TestPlanSummaryDisplayBean;
import com.zalviria.synapse.bean.TestRunHistoryOutputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.enums.TestRunStatusEnum;
import com.zalviria.synapse.manager.PermissionUtil;
import com.zalviria.synapse.service.TestCycleService;
import com.zalviria.synapse.service.TestPlanMemberService;
import com.zalviria.synapse.service.TestPlanService;
import com.zalviria.synapse.service.TestRunService;
import com.zalviria.synapse.web.panel.CycleSummaryViewHelper;
import com.zalviria.synapse.web.panel.PlanSummaryViewHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.log4j.Logger;

/**
 * Holds only the injected collaborators; every endpoint builds its result from scratch per call,
 * so no state is shared between requests.
 */
@Path("testplansummary")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public class TestPlanSummaryREST {

    private static Logger              log = Logger.getLogger(TestPlanSummaryREST.class);

    private final TestRunService       testRunService;
    private final TestCycleService     testCycleService;
    private final TestPlanService      testPlanService;
    private final TestPlanMemberService testPlanMemberService;
    private final UserManager          userManager;
    private final IssueManager         issueManager;
    private final SynapseConfig        synapseConfig;
    private final I18nHelper           i18n;
    private final PermissionUtil       permissionUtil;
    private final DateTimeFormatter    dateTimeFormatter;

    public TestPlanSummaryREST(TestRunService testRunService, TestCycleService testCycleService, UserManager userManager,
        IssueManager issueManager, SynapseConfig synapseConfig, I18nHelper i18n, PermissionUtil permissionUtil,
        DateTimeFormatter dateTimeFormatter,TestPlanService testPlanService, TestPlanMemberService testPlanMemberService) {
        this.testRunService = testRunService;
        this.testCycleService = testCycleService;
        this.userManager = userManager;
        this.issueManager = issueManager;
        this.synapseConfig = synapseConfig;
        this.i18n = i18n;
        this.permissionUtil = permissionUtil;
        this.testPlanService =testPlanService;
        // Fixed to date-only style once here, while forLoggedInUser() is applied per request so
        // each caller gets their own zone and locale on top of that style.
        this.dateTimeFormatter = dateTimeFormatter.withStyle(DateTimeStyle.DATE);
        this.testPlanMemberService = testPlanMemberService;
    }

    // Returns the cycle table for one plan as HTML inside a DataMapResponseWrapper, with the
    // number of cycles carried separately as a string key.
    @GET
    @Path("cyclesummary/{planId}")
    public Response getCycleSummary(@PathParam("planId") final Long planId, @QueryParam("showChart") final boolean showChart,
        @QueryParam("showActions") final boolean showActions, @Context HttpServletRequest request) {
        log.debug("Retrieving cycle summary for Plan with id : " + planId);
        try {
            CycleSummaryViewHelper helper = new CycleSummaryViewHelper();
            DataMapResponseWrapper dataMapResponseWrapper = new DataMapResponseWrapper();
            // The same list drives both the count in data1Key and the rows rendered in data1, so
            // the two always agree.
            List<TestCycleSummaryDisplayBean> cycleSummaryBeans = testCycleService.getTestCycleSummaryList(planId);
            //add total cycles count to response
            dataMapResponseWrapper.setData1Key(String.valueOf(cycleSummaryBeans.size()));
         		Issue testPlan = issueManager.getIssueObject(planId);
            // The showChart and showActions query flags are passed through unchanged; an absent
            // flag binds as false.
            dataMapResponseWrapper
                .setData1(helper.getCycleSummaryHtml(testPlan, cycleSummaryBeans, permissionUtil, testCycleService,testPlanMemberService, showChart, showActions, request.getContextPath(), dateTimeFormatter.forLoggedInUser()));
            return Response.ok(dataMapResponseWrapper).build();
        } catch (Exception e) {
            // Only the message is logged at error level; the full stack trace appears only when
            // debug logging is on. Any exception, checked or not, ends here as a 500 with two
            // concatenated localized messages.
            log.error(e.getMessage());
            log.debug(e.getMessage(), e);
            return Response.serverError().entity(i18n.getText("errormessage.unexpected.server.error")+ i18n.getText("servererror.rest.testplansummary.retrieve.cyclesummary.failed")).build();
        }
    }

    // Builds one HTML summary for a comma-separated list of plan issue keys, checking every key
    // before any rendering happens.
    @GET
    @Path("resolvedplansummary")
    public Response getResolvedPlanSummary(@QueryParam("planKeys") String planKeys, @Context HttpServletRequest request) {
        log.debug("Retrieving resolved plan summary for Plan issuekeys : " + planKeys);
        try {
            PlanSummaryViewHelper helper =
                new PlanSummaryViewHelper(testRunService, testCycleService, testPlanMemberService, dateTimeFormatter.forLoggedInUser());
            List<Issue> tpIssues = new ArrayList<Issue>();

            // A null or empty parameter falls through to the noinput error below instead of
            // rendering an empty summary.
            if(planKeys!=null && planKeys.length()>0) {
            	// Pieces are not trimmed, so "A, B" looks up " B"; String.split drops trailing
            	// empty pieces, so "A,B," yields two keys.
            	String[] planKeyArr = planKeys.split(",");
            	for(String planKey : planKeyArr) {
		         		Issue tpIssue = issueManager.getIssueObject(planKey);
		            // The first bad key aborts the whole request, so for "A,X,B" with X unknown,
		            // nothing is rendered even though A and B are valid.
		            if (tpIssue == null) {
		                return Response.serverError()
		                    .entity(i18n.getText("errormessage.validation.invalid.issuekey", planKey))
		                    .build();
		            }
		            // View permission is checked per issue, so one hidden plan in the list makes
		            // the whole request fail.
		            if(!permissionUtil.hasViewPermission(tpIssue)){
		              return Response.serverError().entity(i18n.getText("synapse.common.message.permission.error",tpIssue.getKey())).build();
		            }
		            // The issue type must be one of the ids configured for "Test Plan"; any other
		            // issue type is rejected with a localized type error.
		            if (!synapseConfig.getIssueTypeIds("Test Plan").contains(tpIssue.getIssueType().getId())) {
		                return Response
		                    .serverError()
		                    .entity(i18n.getText( "errormessage.validation.invalid.issuetype", planKey,
		                    i18n.getText("synapse.common.label.testplan"))).build();
		            }
		            tpIssues.add(tpIssue);
            	}
            	// Reached only after every key passed all three checks; plans keep the order in
            	// which they were listed.
            	return Response.ok(new HtmlResponseWrapper(helper.getPlanSummaryHtml(tpIssues, permissionUtil, request.getContextPath()))).build();
            }else {
            	return Response
                  .serverError()
                  .entity(i18n.getText("errormessage.validation.noinput",
                	i18n.getText("synapse.common.label.testplan"))).build();
            }
        } catch (Exception e) {
            log.error(e.getMessage());
            log.debug(e.getMessage(), e);
            return Response.serverError().entity(i18n.getText("errormessage.unexpected.server.error")+ i18n.getText("servererror.rest.testplansummary.retrieve.resolvedsummary.failed")).build();
        }
    }

    // Returns pie data with one slice per cycle of the plan, sized by that cycle's total defect
    // count.
    @GET
    @Path("chartdata/cyclewisedefects/{planId}")
    public Response getCyclewiseDefects(@PathParam("planId") final Long planId) {
        log.debug("Retrieving cyclewise defects for the plan with id :" + planId);
        try {
            ChartJSPieDataSet chartData = new ChartJSPieDataSet();
            List<TestCycleOutputBean> cycles = testCycleService.getCycles(planId);
            for (TestCycleOutputBean cycle : cycles) {
                DefectStatBean defectStat = testCycleService.getDefectStat(cycle.getID());
                // Slices are added in the order getCycles returns the cycles, so labels and values
                // stay paired by position.
                chartData.addDataSet(cycle.getName(), defectStat.getTotal());
            }

            return Response.ok(chartData).build();
        } catch (InvalidDataException e) {
            log.warn(e.getMessage());
            log.debug(e.getMessage(), e);
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    // Returns two charts from the same execution history: pass/fail/blocked counts per executor,
    // and the same counts per calendar day over the last days days.
    @GET
    @Path("chartdata/executions/{projectId}")
    public Response getExecutions(@PathParam("projectId") Long projectId, @QueryParam("days") Integer days) {
        log.debug("Retrieving chartdata for executions by user");

       //Get test Run history for last X days
        List<TestRunHistoryOutputBean> historyRecords = null;
        try {
            // The history is fetched once and walked twice, once grouped by executor and once
            // grouped by day.
            historyRecords = testRunService.getExecutionHistory(projectId, days);
        } catch (InvalidDataException e) {
            log.debug(e.getMessage(), e);
            log.error(e.getMessage());
            return Response.serverError().entity(e.getMessage()).build();
        }

        //Collate history records by TesterName
        Map<String, ExecutionBean> executionDataMap = new LinkedHashMap<String, ExecutionBean>();   //userName, ExecutionBean
        // The LinkedHashMap keeps executors in the order they first appear in the history, which
        // fixes the bar order in the chart.
        for (TestRunHistoryOutputBean history : historyRecords) {
            ExecutionBean execBean = executionDataMap.get(history.getExecutorName());
            if (execBean == null) {
                execBean = new ExecutionBean();
                executionDataMap.put(history.getExecutorName(), execBean);
            }
            // Activities are matched against the enum display names; a record with any other
            // activity still creates the executor's entry, leaving it with zero counts.
            if (history.getActivity().equals(TestRunStatusEnum.PASSED.getName()))
                execBean.incrementPassed();
            else if (history.getActivity().equals(TestRunStatusEnum.FAILED.getName()))
                execBean.incrementFailed();
            else if(history.getActivity().equals(TestRunStatusEnum.BLOCKED.getName()))
                execBean.incrementBlocked();
        }

        //Build per-user chart data from the collated counts
        log.debug("Populating chart data...");
        ExecutionByUserData chartData = new ExecutionByUserData();
        for (String username : executionDataMap.keySet()) {
            ExecutionBean bean = executionDataMap.get(username);
          	// Falls back to the raw username as the label when no user by that name exists.
          	ApplicationUser user = userManager.getUserByName(username);
            String displayName = username;
            if (user != null)
                displayName = user.getDisplayName();
            // The four lists are appended in step, so index i in each refers to the same executor.
            chartData.addToUserName(displayName);
            chartData.addToPassed(bean.getPassed());
            chartData.addToFailed(bean.getFailed());
            chartData.addToBlocked(bean.getBlocked());
        }

        //Compile history for last X days for all runs
        executionDataMap = new LinkedHashMap<String, ExecutionBean>();
        Calendar c = Calendar.getInstance();
        // The window ends today and has days entries; for days = 3 it starts two days back, giving
        // keys for two days ago, yesterday and today.
        c.add(Calendar.DATE, (-1 * (days -1)));
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        for (int i = 0; i < days; i++) {
            // Every day is seeded with a zero bean first, so days without executions still appear
            // in the trend as zeros, in chronological order.
            executionDataMap.put(formatter.format(c.getTime()), new ExecutionBean());
            c.add(Calendar.DATE, 1);
        }

        //Filter and populate map with testRuns 'passed', 'failed' and 'blocked'
        Calendar recordCal = Calendar.getInstance();
        for (TestRunHistoryOutputBean history : historyRecords) {
            // The record's timestamp is formatted with the same yyyy-MM-dd pattern and default
            // time zone as the seeded keys, so a record lands on the matching day.
            recordCal.setTimeInMillis(history.getExecutionTime().getTime());
            String lookupKey = formatter.format(recordCal.getTime());
            log.debug("Lookup Key : " + lookupKey);
            ExecutionBean trendBean = executionDataMap.get(lookupKey);
            log.debug("Activity type :" + history.getActivityType());
            if (history.getActivity().equals(TestRunStatusEnum.PASSED.getName())) {
                trendBean.incrementPassed();
                // all is bumped only for the three counted statuses, so the total series equals
                // passed + failed + blocked for each day.
                trendBean.incrementAll();
            }else if (history.getActivity().equals(TestRunStatusEnum.FAILED.getName())) {
                trendBean.incrementFailed();
                trendBean.incrementAll();
            }else if(history.getActivity().equals(TestRunStatusEnum.BLOCKED.getName())){
                trendBean.incrementBlocked();
                trendBean.incrementAll();
            }
        }

        ExecutionTrendData executionTrendBean = new ExecutionTrendData();
        for (String date : executionDataMap.keySet()) {
            ExecutionBean trendBean = executionDataMap.get(date);
            // Counts are sent as strings in ChartJSDataSet, one entry per seeded day in map order.
            executionTrendBean.addToTotalTrend(new ChartJSDataSet(date, trendBean.getAll().toString()));
            executionTrendBean.addToPassedTrend(new ChartJSDataSet(date, trendBean.getPassed().toString()));
            executionTrendBean.addToFailedTrend(new ChartJSDataSet(date, trendBean.getFailed().toString()));
            executionTrendBean.addToBlockedTrend(new ChartJSDataSet(date, trendBean.getBlocked().toString()));
        }

        // Both charts travel in one response, so a single call fills both dashboard widgets.
        ExecutionsData userExecutionData = new ExecutionsData();
        userExecutionData.setExecutionByUserData(chartData);
        userExecutionData.setExecutionTrendData(executionTrendBean);
        log.debug("Returning ExecutionByUserData : " + chartData);
        log.debug("Returning ExecutionTrendData : " + executionTrendBean);

        return Response.ok(userExecutionData).build();
    }

    @SuppressWarnings("unused")
    private List<TestRunHistoryOutputBean> filterMultipleExecution(List<TestRunHistoryOutputBean> historyRecords) {
        log.debug("Filtering multiple execution of a test case in a day");
        Map<String, TestRunHistoryOutputBean> uniqueTRMapByDate = new LinkedHashMap<String, TestRunHistoryOutputBean>();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        for (TestRunHistoryOutputBean trBean : historyRecords) {
            uniqueTRMapByDate.put(trBean.getTestRunId() + "_" + df.format(trBean.getExecutionTime()), trBean);
        }
        return new ArrayList<TestRunHistoryOutputBean>(uniqueTRMapByDate.values());
    }

    @GET
    @Path("chartdata/defects/{projectId}")
    public Response getDefects(@PathParam("projectId") Long projectId, @QueryParam("days") Integer days) {
        log.debug("Retrieving chartdata for defect Trend over last " + days + " days in project : " + projectId);
        List<TestRunHistoryOutputBean> historyRecords = null;
        try {
            historyRecords = testRunService.getDefectHistory(projectId, days);
        } catch (InvalidDataException e) {
            log.debug(e.getMessage(), e);
            log.error(e.getMessage());
            return Response.serverError().entity(e.getMessage()).build();
        }

        //Populate Data map with dates for total last x days
        Map<String, DefectBean> defectDataMap = new LinkedHashMap<String, DefectBean>();  //  date, DefectBean
        //Get total days.
        Calendar c = Calendar.getInstance();
        // Same window as getExecutions: days entries ending today, each seeded with an empty
        // DefectBean.
        c.add(Calendar.DATE, (-1 * (days -1)));
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        for (int i = 0; i < days; i++) {
            defectDataMap.put(formatter.format(c.getTime()), new DefectBean());
            c.add(Calendar.DATE, 1);
        }

        log.debug("Defect Data Map :" + defectDataMap);

        //Filter and populate map with daily defect history
        Calendar recordCal = Calendar.getInstance();
        for (TestRunHistoryOutputBean history : historyRecords) {
            recordCal.setTimeInMillis(history.getExecutionTime().getTime());
            String lookupKey = formatter.format(recordCal.getTime());
            log.debug("Lookup Key : " + lookupKey);
            // Counts are per day: a key linked on one day and unlinked the next counts 1 on the
            // first day and 0 on the second, because the removal finds nothing in the second day's
            // bean.
            DefectBean trendBean = defectDataMap.get(lookupKey);
            // "Attached" records add to a plain counter rather than to the key list, so they are
            // never deduplicated.
            if (history.getActivity().equals("Attached")) {
                trendBean.incrementAttached();
            }else if (history.getActivity().startsWith("+")) {
            		// For "+" and "-" records, substring(2) skips the sign and the character after
            		// it to leave the defect issue key.
            		String issueKey = history.getActivity().substring(2);
                trendBean.addDefectKey(issueKey);
            }else if (history.getActivity().startsWith("-")) {
    		    //remove entries detached on the same day too
    		    String issueKey = history.getActivity().substring(2);
    		    // Removal takes out one occurrence from that day's bean, so a link and an unlink
    		    // on the same day cancel out.
    		    trendBean.removeDefectKey(issueKey);
            }
        }

        log.debug("Populating Chartdata...");
        DefectTrendData defectTrend = new DefectTrendData();
        for (String date : defectDataMap.keySet()) {
            DefectBean trendBean = defectDataMap.get(date);
            // Each day's value is distinct linked keys plus attached count, as computed by
            // DefectBean.getDefectCount.
            defectTrend.addToDefectTrend(new ChartJSDataSet(date, trendBean.getDefectCount().toString()));
        }

        log.debug("Returning defectTrend Data : " + defectTrend);

        log.debug("Retrieving chartdata for defect by assignee over last " + days + " days in project : " + projectId);
        // The map is rebuilt with executor names as keys; the trend data above has already been
        // copied out, so reusing the variable loses nothing.
        defectDataMap = new LinkedHashMap<String, DefectBean>();
        //Traverse test run history and collate the results by TesterName
        for (TestRunHistoryOutputBean history : historyRecords) {
            // Unlike the trend, this grouping spans the whole window, so a link and a later unlink
            // by the same executor cancel even on different days.
            DefectBean defectBean = defectDataMap.get(history.getExecutorName());
            if (defectBean == null) {
                defectBean = new DefectBean();
                defectDataMap.put(history.getExecutorName(), defectBean);
            }
            if (history.getActivity().equals("Attached")) {
                defectBean.incrementAttached();
            }else if (history.getActivity().startsWith("+")) {
                String issueKey = history.getActivity().substring(2);
                defectBean.addDefectKey(issueKey);
            }else if (history.getActivity().startsWith("-")) {
            		//remove entries detached on the same day too
            		String issueKey = history.getActivity().substring(2);
            		defectBean.removeDefectKey(issueKey);
            }
        }


        log.debug("Populating Chart data...");
        //Populate chart data with defect counts by executor
        DefectByUserData chartData = new DefectByUserData();
        for (String username : defectDataMap.keySet()) {
            DefectBean bean = defectDataMap.get(username);
          	// Same display-name fallback as in getExecutions: the raw username is shown when no
          	// user is found.
          	ApplicationUser user = userManager.getUserByName(username);
            String displayName = username;
            if (user != null)
                displayName = user.getDisplayName();
            chartData.addToUserName(displayName);
            chartData.addToDefects(bean.getDefectCount());
        }

        log.debug("Returning DefectByUser data : " + chartData);

        // Trend and per-user data are returned together in one DefectsData body.
        DefectsData defectsData = new DefectsData();
        defectsData.setDefectTrendData(defectTrend);
        defectsData.setDefectByUserData(chartData);
        return Response.ok(defectsData).build();
    }

    // Mutable counters for one executor or one day. Boxed Integer fields start at 0 and are
    // unboxed, incremented and reboxed on each call.
    protected class ExecutionBean {
        private Integer all     = 0;
        private Integer passed  = 0;
        private Integer failed  = 0;
        private Integer blocked = 0;

        public Integer getFailed() {
            return failed;
        }

        public Integer getPassed() {
            return passed;
        }

        public Integer getAll() {
            return all;
        }

        public Integer getBlocked(){
            return blocked;
        }

        /**
         * Only the daily trend loop calls this; beans in the per-executor map keep all at 0.
         */
        public void incrementAll() {
            all++;
        }

        public void incrementPassed() {
            passed++;
        }

        public void incrementFailed() {
            failed++;
        }

        public void incrementBlocked() {
            blocked++;
        }
    }

    // Response body for getDefects; the two fields are serialized through their @XmlElement
    // annotations.
    @XmlRootElement
    protected class DefectsData {
        @XmlElement
        private DefectByUserData defectByUserData;
        @XmlElement
        private DefectTrendData  defectTrendData;

        public DefectByUserData getDefectByUserData() {
            return defectByUserData;
        }

        public void setDefectByUserData(DefectByUserData defectByUserData) {
            this.defectByUserData = defectByUserData;
        }

        public DefectTrendData getDefectTrendData() {
            return defectTrendData;
        }

        public void setDefectTrendData(DefectTrendData defectTrendData) {
            this.defectTrendData = defectTrendData;
        }


    }

    // Parallel lists for the per-executor defect chart: entry i of userName matches entry i of
    // defects.
    @XmlRootElement
    protected class DefectByUserData {
        @XmlElement
        private List<String> userName = new ArrayList<String>();
        @XmlElement
        private List<Integer> defects = new ArrayList<Integer>();

        public void addToUserName(String lUserName) {
            this.userName.add(lUserName);
        }

        public void addToDefects(Integer defectCount) {
            this.defects.add(defectCount);
        }


    }

    @XmlRootElement
    protected class DefectTrendData {
        @XmlElement
        private List<ChartJSDataSet> defectTrend = new ArrayList<ChartJSDataSet>();
        @XmlElement
        private String                dateFormat = "YYYY-MM-DD";

        public void addToDefectTrend(ChartJSDataSet dataSet) {
            this.defectTrend.add(dataSet);
        }


    }

    // Response body for getExecutions, pairing the per-user chart with the daily trend.
    @XmlRootElement
    protected class ExecutionsData {
        @XmlElement
        private ExecutionByUserData executionByUserData;
        @XmlElement
        private ExecutionTrendData  executionTrendData;

        public ExecutionByUserData getExecutionByUserData() {
            return executionByUserData;
        }

        public void setExecutionByUserData(ExecutionByUserData executionByUserData) {
            this.executionByUserData = executionByUserData;
        }

        public ExecutionTrendData getExecutionTrendData() {
            return executionTrendData;
        }

        public void setExecutionTrendData(ExecutionTrendData executionTrendData) {
            this.executionTrendData = executionTrendData;
        }


    }

    // Parallel lists for the per-executor execution chart, filled in step by getExecutions so
    // index i in each list is the same executor.
    @XmlRootElement
    protected class ExecutionByUserData {
        @XmlElement
        private List<String>  userName    = new ArrayList<String>();
        @XmlElement
        private List<Integer> passed      = new ArrayList<Integer>();
        @XmlElement
        private List<Integer> failed      = new ArrayList<Integer>();
        @XmlElement
        private List<Integer> blocked     = new ArrayList<Integer>();
        /**
         * Colors are read from the status lozenges when the object is created. A not-tested color
         * is included even though no not-tested series is filled.
         */
        @XmlElement
        private String        passedColor = TestRunStatusEnum.PASSED.getLozenge().getColor();
        @XmlElement
        private String        failedColor = TestRunStatusEnum.FAILED.getLozenge().getColor();
        @XmlElement
        private String notTestedColor = TestRunStatusEnum.NOT_TESTED.getLozenge().getColor();
        @XmlElement
        private String blockedColor = TestRunStatusEnum.BLOCKED.getLozenge().getColor();

        public void addToUserName(String userName) {
            this.userName.add(userName);
        }

        public void addToPassed(Integer passed) {
            this.passed.add(passed);
        }

        public void addToFailed(Integer failed) {
            this.failed.add(failed);
        }

        public void addToBlocked(Integer blocked) {
            this.blocked.add(blocked);
        }

        public String getPassedColor() {
            return passedColor;
        }

        public String getFailedColor() {
            return failedColor;
        }

        public String getNotTestedColor() {
            return notTestedColor;
        }

        public String getBlockedColor() {
            return blockedColor;
        }
    }

    // Four per-day series that share the same date keys and order, plus the date pattern and
    // status colors for drawing them.
    @XmlRootElement
    protected class ExecutionTrendData {
        @XmlElement
        private List<ChartJSDataSet> totalTrend    = new ArrayList<ChartJSDataSet>();
        @XmlElement
        private List<ChartJSDataSet> passedTrend   = new ArrayList<ChartJSDataSet>();
        @XmlElement
        private List<ChartJSDataSet> failedTrend   = new ArrayList<ChartJSDataSet>();
        @XmlElement
        private List<ChartJSDataSet> blockedTrend  = new ArrayList<ChartJSDataSet>();
        @XmlElement
        private String               dateFormat    = "YYYY-MM-DD";
        @XmlElement
        private String               passedColor   = TestRunStatusEnum.PASSED.getLozenge().getColor();
        @XmlElement
        private String               failedColor   = TestRunStatusEnum.FAILED.getLozenge().getColor();
        @XmlElement
        private String               notTestedColor = TestRunStatusEnum.NOT_TESTED.getLozenge().getColor();
        @XmlElement
        private String               blockedColor  = TestRunStatusEnum.BLOCKED.getLozenge().getColor();

        public void addToTotalTrend(ChartJSDataSet dataSet) {
            this.totalTrend.add(dataSet);
        }

        public void addToPassedTrend(ChartJSDataSet dataSet) {
            this.passedTrend.add(dataSet);
        }

        public void addToFailedTrend(ChartJSDataSet dataSet) {
            this.failedTrend.add(dataSet);
        }

        public void addToBlockedTrend(ChartJSDataSet dataSet) {
            this.blockedTrend.add(dataSet);
        }

        public String getPassedColor() {
            return passedColor;
        }

        public String getFailedColor() {
            return failedColor;
        }

        public String getNotTestedColor() {
            return notTestedColor;
        }

        public String getBlockedColor() {
            return blockedColor;
        }
    }

    // Collects defect keys for one day or one executor; duplicates are kept in the list and
    // collapsed only when counted.
    protected class DefectBean {
        private Integer attached   = 0;
        private List<String> defectKeys = new ArrayList<String>();

        public void addDefectKey(String defectKey) {
        		// Keys are appended even if already present, so one later removal leaves one copy
        		// in place.
        		defectKeys.add(defectKey);
        }
        
        public void removeDefectKey(String defectKey) {
        		// List.remove(Object) drops only the first matching entry and does nothing when
        		// the key is absent.
        		defectKeys.remove(defectKey);
        }
        
        @Deprecated
        public void incrementAttached() {
            // Adds to a separate count that getDefectCount adds on top of the distinct keys.
            attached++;
        }

        public Integer getDefectCount() {
        		// Example: add A, add A, add B, remove A leaves [A, B], so with attached = 1 the
        		// count is 2 + 1 = 3.
        		Set<String> defectSet = new HashSet<>(defectKeys);
            return defectSet.size()+attached;
        }
    }

	// Renders the unresolved plans matching the posted filter as HTML, using the same helper as
	// the resolved summary.
	@POST
    @Path("getUnresolvedTestPlans")
		public Response getUnresolvedTestPlans(TestPlanInputBean testPlanInputBean,
			@Context HttpServletRequest request) {
        // The input bean is read here, outside the try, so a missing request body fails before the
        // error handling below.
        log.debug("Retrieving unresolvedplans for project with id : "+ testPlanInputBean.getProjectId());
    try {
    		List<TestPlanSummaryDisplayBean> unresolvedTestPlans = testPlanService.getTestPlans(testPlanInputBean);
    		PlanSummaryViewHelper helper = new PlanSummaryViewHelper(testRunService, testCycleService,
					testPlanMemberService, dateTimeFormatter.forLoggedInUser());
    		// The HTML is built before the null check, so the helper receives whatever
    		// getTestPlans returned.
    		String html = helper.getUnresolvedPlansHtml(unresolvedTestPlans, permissionUtil, request.getContextPath());
    		
		// A non-null list, even an empty one, gives the HTML wrapper; only a null list falls
		// through to the empty JSON array at the end.
		if (unresolvedTestPlans != null) {
			return Response.ok(new HtmlResponseWrapper(html)).build();
		}
    }catch (Exception e) {
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);
			// Failures return a 500 whose second message is the same text used when the cycle
			// summary fails.
			return Response.serverError().entity(i18n.getText("errormessage.unexpected.server.error") + i18n.getText(
          "servererror.rest.testplansummary.retrieve.cyclesummary.failed")).build();
		}
    // Reached only when getTestPlans returned null; the body is then an empty list rather than an
    // HtmlResponseWrapper.
    return Response.ok(new ArrayList<TestPlanSummaryDisplayBean>()).build();
	}

}
