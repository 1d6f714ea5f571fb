/*
 * Turns a subscription into the body of an execution-date report email. buildBodyParam reads the
 * subscription filter's query, a semicolon-separated list of key:value pairs, into a parameter
 * object. getBodyContent casts its argument back to that parameter type and copies the values into
 * a report input. It then runs two named report handlers from the factory over the same statistics
 * and joins their views.
 */
package com.zalviria.synapse.email;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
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

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ExecDateWiseReportEmailBodyBuilder extends EmailBodyBuilder {
    private static final Logger log = Logger.getLogger(ExecDateWiseReportEmailBodyBuilder.class);
    /**
     * Supplies the two report handlers, looked up by name in getBodyContent.
     */
    private TestExecutionReportFactory basedReportFactory;
    /**
     * Used only to load the subscription's filter in buildBodyParam.
     */
    private SynapseFilterService synapseFilterService;
    
    public ExecDateWiseReportEmailBodyBuilder(TestExecutionReportFactory basedReportFactory, SynapseFilterService synapseFilterService) {
        super();
        this.basedReportFactory = basedReportFactory;
        this.synapseFilterService = synapseFilterService;
    }

    @Override
    public EmailBodyParam buildBodyParam(Object obj) {
        // The argument must be a SubscriptionOutputBean; anything else throws ClassCastException.
        SubscriptionOutputBean subscriptionBean = (SubscriptionOutputBean) obj;
        TestExecBasedReportEmailBodyParam bodyParam = new TestExecBasedReportEmailBodyParam();
        SynapseFilterOutputBean filter = null;
        // A failed lookup is only logged, so the caller still gets a parameter object with no
        // fields set.
        try {
            filter = synapseFilterService.getFilter(subscriptionBean.getFilterId());
        } catch (InvalidDataException e) {
            log.debug(e.getMessage(), e);
        }
        if (filter != null) {
            String filterQuery = filter.getFilterQuery();
            // Example: "projectKey:ABC;testCycle:7" splits into two entries, giving project key
            // ABC and cycle id 7.
            String[] filterEntries = filterQuery.split(";");
            if (filterEntries != null && filterEntries.length > 0) {
                String[] data = null;
                for (String keyValue : filterEntries) {
                    data = keyValue.split(":");
                    // An entry is used only if it splits into exactly two parts with a non-blank
                    // value. "toDate:" splits into one part and is skipped, "toDate: " has a blank
                    // value and is skipped, and a value containing a colon gives three parts and
                    // is skipped.
                    if (data.length == 2 && StringUtils.isNotBlank(data[1])) {
                        // Unknown keys are ignored, and a key repeated in the query keeps its last
                        // value.
                        switch (data[0]) {
                            case "projectKey":
                                bodyParam.setProjectKey(data[1]);
                                break;
                            case "testPlan":
                                // A non-numeric plan or cycle id throws NumberFormatException,
                                // which nothing in this method catches.
                                bodyParam.setPlanId(Long.valueOf(data[1]));
                                break;
                            case "testCycle":
                                bodyParam.setCycleId(Integer.valueOf(data[1]));
                                break;
                            case "fromDate":
                                // Dates stay raw strings and reach the report input unchanged.
                                bodyParam.setFromDate(data[1]);
                                break;
                            case "toDate":
                                bodyParam.setToDate(data[1]);
                                break;
                        }
                    }
                }
            }
        }
        return bodyParam;
    }

    @Override
    public <T extends EmailBodyParam> String getBodyContent(T obj) {
        // The argument must be the kind of object buildBodyParam returns, or this cast throws
        // ClassCastException.
        TestExecBasedReportEmailBodyParam emailBodyParam = (TestExecBasedReportEmailBodyParam) obj;
        TestExecutionReportInputBean reportInputBean = new TestExecutionReportInputBean();
        reportInputBean.setCycleId(emailBodyParam.getCycleId());
        reportInputBean.setTpKey(emailBodyParam.getPlanKey());
        reportInputBean.setTpId(emailBodyParam.getPlanId());
        reportInputBean.setExecutionStartDate(emailBodyParam.getFromDate());
        reportInputBean.setExecutionEndDate(emailBodyParam.getToDate());
        // The project is resolved by its current key through the static component accessor.
        Project project = ComponentAccessor.getProjectManager().getProjectByCurrentKey(emailBodyParam.getProjectKey());
        reportInputBean.setProject(project);
        try {
            // The first handler collects the runs and computes the statistics. The second only
            // renders another view of that same statistics map and input, and its text is appended
            // after the first.
            AbstractTestExecutionReportHandler reportHandler = basedReportFactory.getReportHandler("ExecutedDateVsTesterExecRuns");
            List<TestRunOutputBean> testruns = reportHandler.getTestRunsForReport(reportInputBean);
            log.debug("testruns : " + testruns);
            Map<String, Map<String, TestExecBasedReportStatisticsBean>> statMap = reportHandler.getStatisticsBean(testruns);
            log.debug("statMap : " + statMap);
            String reportView = reportHandler.getReportView(statMap, reportInputBean);
            reportHandler = basedReportFactory.getReportHandler("ExecutedDateVsDefect");
            reportView += reportHandler.getReportView(statMap, reportInputBean);
            return reportView;
        } catch(InvalidDataException e) {
            log.debug(e.getMessage(), e);
            return null;
        }
    }

}
