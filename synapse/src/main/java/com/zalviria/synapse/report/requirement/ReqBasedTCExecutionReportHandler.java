/*
 * Renders the requirement-based test case execution report as HTML for the screen, for export and
 * for email, using Velocity templates. Each view first builds the same parameter map: the report
 * inputs from the result bean, the whole per-requirement statistics map, and two chart data sets,
 * Executed and Not Executed. Their values are gathered in one pass over the map, so position n of
 * each value list belongs to the n-th requirement key in the labels. The screen view uses its own
 * template, while export and email share a second template and differ only in the "source"
 * parameter.
 */
package com.zalviria.synapse.report.requirement;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapse.bean.ChartJSPieDataSet;
import com.zalviria.synapse.bean.ReqBasedReportResultBean;
import com.zalviria.synapse.service.RequirementService;
import com.zalviria.synapse.service.TestRunService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class ReqBasedTCExecutionReportHandler extends AbstractReqBasedReportHandler
{
    
    private static final Logger log = Logger.getLogger(ReqBasedTCExecutionReportHandler.class);
    
    /**
     * Used here for the two chart series titles and also handed to the templates under "i18n".
     */
    private I18nHelper i18n;
    
    public ReqBasedTCExecutionReportHandler(TestRunService runService, RequirementService requirementService, I18nHelper i18n)
    {
        super(runService,requirementService);
        this.i18n = i18n;
    }

    @Override
    public String getReportView(Map<Long, ReqBasedReportStatisticsBean> reportBean, ReqBasedReportResultBean reportResultBean)
    {   
        // Builds the shared parameters first, then renders the on-screen template with them.
        Map<String,Object> velocityParams = getVelocityParamsForReport(reportBean, reportResultBean);
        
        VelocityManager vm = ComponentAccessor.getVelocityManager();
        return vm.getEncodedBody("", "/templates/web/action/report/requirement/based/req-based-TC-exection.vm", null, velocityParams);
    }

    private Map<String,Object> getVelocityParamsForReport(Map<Long, ReqBasedReportStatisticsBean> reportBean, ReqBasedReportResultBean reportResultBean)
    {
        final Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
        velocityParams.put("statBeanMap", reportBean);
        velocityParams.put("jql",reportResultBean.getJql());
        velocityParams.put("fromDate",reportResultBean.getFromDate());
        velocityParams.put("toDate",reportResultBean.getToDate());
        velocityParams.put("testPlan",reportResultBean.getPlanKey());
        velocityParams.put("testCycle",reportResultBean.getCycleId());
        velocityParams.put("exportImage",reportResultBean.getExportImage());
        velocityParams.put("i18n", i18n);
        // Exposes the handler object itself to the templates under "this".
        velocityParams.put("this", this);
        
        // Labels and both count lists are filled in the same loop over this key set, so all three
        // follow the map's iteration order and stay aligned; for example two requirements with
        // executed counts 3 and 0 give an executed list of "[3, 0]" whose entries match the two
        // keys in label order.
        Set<Long> reqIds = reportBean.keySet(); 
        
        List<String> reqKeys = new ArrayList<String>();
        ChartJSPieDataSet executedchartData = new ChartJSPieDataSet();
        ChartJSPieDataSet notexecutedchartData = new ChartJSPieDataSet();
        ArrayList<Integer> executed = new ArrayList<Integer>();
        ArrayList<Integer> notexecuted = new ArrayList<Integer>();
        
        for(Long reqId : reqIds) {
            ReqBasedReportStatisticsBean bean = reportBean.get(reqId);
            // Requires every bean to carry a requirement issue, since getKey() is called on it
            // here.
            log.debug("bean.getRequirementIssue().getKey() : "+bean.getRequirementIssue().getKey());
            reqKeys.add(bean.getRequirementIssue().getKey());
            log.debug("bean.getExecutedTestCases() "+bean.getExecutedTestCases());
            executed.add(bean.getExecutedTestCases());
            log.debug("bean.getNotExecutedTestCases() "+bean.getNotExecutedTestCases());
            notexecuted.add(bean.getNotExecutedTestCases());
        }
        
        
        // List.toString turns the counts into bracketed, comma-separated text such as "[3, 0, 5]",
        // which goes through getDefectKeys before becoming the data set values; the third argument
        // is the series colour name.
        executedchartData.addDataSet(i18n.getText("Executed"), getDefectKeys(executed.toString()), "green");
        notexecutedchartData.addDataSet(i18n.getText("Not Executed"), getDefectKeys(notexecuted.toString()), "red");

        
        // The labels go through the same toString and getDefectKeys step as the counts, so labels
        // and values are built the same way.
        velocityParams.put("chartlabels", getDefectKeys(reqKeys.toString()));
        velocityParams.put("executedchartData", executedchartData);
        velocityParams.put("notexecutedchartData", notexecutedchartData);

        log.debug("VelocityParams :"+velocityParams);

        return velocityParams;
    }

    @Override
    public String getExportView(Map<Long, ReqBasedReportStatisticsBean> reportStatistics, ReqBasedReportResultBean inputBean)
    {
        Map<String,Object> velocityParams = getVelocityParamsForReport(reportStatistics, inputBean);        
        VelocityManager vm = ComponentAccessor.getVelocityManager();
        // Export and email render the same template, and this "source" value is the only parameter
        // that tells the two apart.
        velocityParams.put("source","Export");
        return vm.getEncodedBody("", "/templates/web/action/report/requirement/based/req-based-TC-exection-export.vm", null, velocityParams);
    }
    
    @Override
    public String getEmailView(Map<Long, ReqBasedReportStatisticsBean> reportStatistics, ReqBasedReportResultBean inputBean)
    {
        Map<String,Object> velocityParams = getVelocityParamsForReport(reportStatistics, inputBean);        
        VelocityManager vm = ComponentAccessor.getVelocityManager();
        velocityParams.put("source","Email");
        return vm.getEncodedBody("", "/templates/web/action/report/requirement/based/req-based-TC-exection-export.vm", null, velocityParams);
    }
    

    @Override
    public String getExportFileName() {
        // Base name used for the exported report file.
        return "ReqBasedTCExecutionReport";
    }
}
