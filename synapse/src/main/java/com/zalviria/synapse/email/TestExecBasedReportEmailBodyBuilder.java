/*
 * Produces test-execution report text for a subscription email, in the same two steps as the
 * requirement-based builder but with no JQL search. buildBodyParam turns the subscription's saved
 * key:value filter into project, plan, cycle, date range and owner. getBodyContent runs as that
 * owner, fills a TestExecutionReportInputBean and, depending on reportType, renders either four
 * execution sections or two executed-date sections. In both cases the first handler alone fetches
 * test runs and statistics, and later handlers only render views from that statistics map.
 */
package com.zalviria.synapse.email;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.bean.SubscriptionOutputBean;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.filter.SynapseFilterOutputBean;
import com.zalviria.synapse.core.filter.service.SynapseFilterService;
import com.zalviria.synapse.report.testexecution.AbstractTestExecutionReportHandler;
import com.zalviria.synapse.report.testexecution.TestExecBasedReportStatisticsBean;
import com.zalviria.synapse.report.testexecution.TestExecutionReportFactory;
import com.zalviria.synapse.report.testexecution.TestExecutionReportInputBean;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class TestExecBasedReportEmailBodyBuilder extends EmailBodyBuilder {

    private static final Logger log = Logger.getLogger(TestExecBasedReportEmailBodyBuilder.class);

    private TestExecutionReportFactory basedReportFactory;

    private SynapseFilterService synapseFilterService;

    /**
     * Set at construction and changeable through setReportType. Exactly TestExecutionBasedReport
     * selects the four-section report, and any other value selects the date-wise one.
     */
    private String reportType;

    private JiraAuthenticationContext jiraAuthenticationContext;

    public TestExecBasedReportEmailBodyBuilder(JiraAuthenticationContext jiraAuthenticationContext, TestExecutionReportFactory basedReportFactory,
            SynapseFilterService synapseFilterService, String reportType) {
        this.basedReportFactory = basedReportFactory;
        this.synapseFilterService = synapseFilterService;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.reportType = reportType;
    }

    /**
     * Create the entity params bean from the parameters set within the subscription entity.
     */
    @Override
    public EmailBodyParam buildBodyParam(Object param) {
        // Expects a SubscriptionOutputBean; a failed filter lookup is logged and yields a param
        // with nothing set.
        SubscriptionOutputBean subscriptionBean = (SubscriptionOutputBean) param;
        TestExecBasedReportEmailBodyParam bodyParam = new TestExecBasedReportEmailBodyParam();
        SynapseFilterOutputBean filter = null;
        try {
            filter = synapseFilterService.getFilter(subscriptionBean.getFilterId());
        } catch (InvalidDataException e) {
            log.debug(e.getMessage(), e);
        }
        if (filter != null) {
            String filterQuery  = filter.getFilterQuery();
            // Entries look like projectKey:ABC;testCycle:7. Only two-part entries with a non-blank
            // value are applied, so a value holding a colon is dropped. Unknown keys,
            // jqlSearchText included, are ignored, and a repeated key overwrites the earlier one.
            String[] filterEntries = filterQuery.split(";");
            if (filterEntries != null && filterEntries.length > 0) {
                for (String keyValue : filterEntries) {
                    String[] data = keyValue.split(":");
                    if (data.length == 2 && StringUtils.isNotBlank(data[1])) {
                        switch (data[0]) {
                            case "projectKey":
                                bodyParam.setProjectKey(data[1]);
                                break;
                            case "testPlan":
                                bodyParam.setPlanKey(data[1]);
                                break;
                            case "testCycle":
                                // A non-numeric cycle value throws NumberFormatException out of
                                // this method.
                                bodyParam.setCycleId(Integer.valueOf(data[1]));
                                break;
                            case "fromDate":
                                bodyParam.setFromDate(data[1]);
                                break;
                            case "toDate":
                                bodyParam.setToDate(data[1]);
                                break;
                        }
                    }
                }
            }
            // Runs for any non-null filter. The owner found by numeric id becomes the report user,
            // and an unknown id leaves it unset.
            Optional<ApplicationUser> userOptional = ComponentAccessor.getUserManager().getUserById(Long.valueOf(filter.getUser()));
            if (userOptional.isPresent()) {
                bodyParam.setUser(userOptional.get());
            }
        }
        return bodyParam;
    }

    @Override
    public <T extends EmailBodyParam> String getBodyContent(T param) {
        // The cast needs a param built by this class's buildBodyParam.
        TestExecBasedReportEmailBodyParam emailBodyParam = (TestExecBasedReportEmailBodyParam) param;
        // Sets the param's user as the logged-in user before the lookups and report work; the
        // previous user is restored afterwards.
        ApplicationUser previousUser = jiraAuthenticationContext.getLoggedInUser();
        // Set before the try, so the finally block restores previousUser on every exit from the
        // try, uncaught exceptions included.
        jiraAuthenticationContext.setLoggedInUser(emailBodyParam.getUser());
        try {
            TestExecutionReportInputBean reportInputBean = new TestExecutionReportInputBean();
            reportInputBean.setCycleId(emailBodyParam.getCycleId());
            // The plan goes in both as its key and, when an issue with that key exists, as its id;
            // a missing plan issue gives a null id.
            reportInputBean.setTpKey(emailBodyParam.getPlanKey());
            Issue testPlanIssue = ComponentAccessor.getIssueManager().getIssueObject(emailBodyParam.getPlanKey());
            reportInputBean.setTpId(testPlanIssue != null ? testPlanIssue.getId() : null);
            reportInputBean.setExecutionStartDate(emailBodyParam.getFromDate());
            reportInputBean.setExecutionEndDate(emailBodyParam.getToDate());
            // The project is found by its current key, taken from the filter's projectKey entry.
            Project project = ComponentAccessor.getProjectManager().getProjectByCurrentKey(emailBodyParam.getProjectKey());
            reportInputBean.setProject(project);
            String reportView = "";
            // An exact, case-sensitive match on the report type string.
            if (reportType.equals("TestExecutionBasedReport")) {
                reportView = getTestExecutionBasedReport(reportInputBean);
            } else {
                reportView = getExecDateWiseReport(reportInputBean);
            }
            return reportView;
        } catch (InvalidDataException e) {
            log.debug(e.getMessage(), e);
        } finally {
            jiraAuthenticationContext.setLoggedInUser(previousUser);
        }
        return null;
    }

    private String getExecDateWiseReport(TestExecutionReportInputBean reportInputBean)
            throws InvalidDataException {
        // ExecutedDateVsTesterExecRuns fetches the runs and builds the statistics, then
        // ExecutedDateVsDefect renders a second view from the same map, appended after the first.
        AbstractTestExecutionReportHandler reportHandler = basedReportFactory
                .getReportHandler("ExecutedDateVsTesterExecRuns");
        List<TestRunOutputBean> testruns = reportHandler.getTestRunsForReport(reportInputBean);
        log.debug("testruns : " + testruns);
        Map<String, Map<String, TestExecBasedReportStatisticsBean>> statMap = reportHandler.getStatisticsBean(testruns);
        log.debug("statMap : " + statMap);
        String reportView = reportHandler.getEmailView(statMap, reportInputBean);
        reportHandler = basedReportFactory.getReportHandler("ExecutedDateVsDefect");
        reportView += reportHandler.getEmailView(statMap, reportInputBean);
        return reportView;
    }

    private String getTestExecutionBasedReport(TestExecutionReportInputBean reportInputBean) throws InvalidDataException {
        // Sections appear in the order TestCaseExecutionVsTesterReport, TestExecutionVsTestCycle,
        // TesterVsDefectReport, TestCycleVsDefectReport, all rendered from the statistics map the
        // first handler computed once.
        AbstractTestExecutionReportHandler reportHandler = basedReportFactory
                .getReportHandler("TestCaseExecutionVsTesterReport");
        List<TestRunOutputBean> testruns = reportHandler.getTestRunsForReport(reportInputBean);
        log.debug("testruns : " + testruns);
        Map<String, Map<String, TestExecBasedReportStatisticsBean>> statMap = reportHandler.getStatisticsBean(testruns);
        log.debug("statMap : " + statMap);
        String reportView = reportHandler.getEmailView(statMap, reportInputBean);
        reportHandler = basedReportFactory.getReportHandler("TestExecutionVsTestCycle");
        reportView += reportHandler.getEmailView(statMap, reportInputBean);
        reportHandler = basedReportFactory.getReportHandler("TesterVsDefectReport");
        reportView += reportHandler.getEmailView(statMap, reportInputBean);
        reportHandler = basedReportFactory.getReportHandler("TestCycleVsDefectReport");
        reportView += reportHandler.getEmailView(statMap, reportInputBean);
        return reportView;
    }

    public String getReportType() {
        return reportType;
    }

    /**
     * A new type affects only later getBodyContent calls.
     */
    public void setReportType(String reportType) {
        this.reportType = reportType;
    }
}
