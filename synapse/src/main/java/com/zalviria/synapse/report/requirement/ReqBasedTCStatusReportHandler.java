/*
 * Renders the requirement-based test run status report as HTML for the screen, for export and for
 * email, using Velocity templates. All three views first build the same parameter map: the report
 * inputs from the result bean, the whole per-requirement statistics map, and five chart data sets
 * for passed, failed, blocked, not tested and not applicable runs. The counts are gathered in one
 * pass over the map, so every series lines up with the requirement key labels. Series titles come
 * from i18n keys and colours from the matching TestRunStatusEnum lozenge. The screen view has its
 * own template, while export and email share one and differ only in "source".
 */
package com.zalviria.synapse.report.requirement;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapse.bean.ChartJSPieDataSet;
import com.zalviria.synapse.bean.ReqBasedReportResultBean;
import com.zalviria.synapse.enums.TestRunStatusEnum;
import com.zalviria.synapse.service.RequirementService;
import com.zalviria.synapse.service.TestRunService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class ReqBasedTCStatusReportHandler extends AbstractReqBasedReportHandler
{
    
    private static final Logger log = Logger.getLogger(ReqBasedTCStatusReportHandler.class);
    
    /**
     * Used here for the five series titles and also handed to the templates under "i18n".
     */
    private I18nHelper i18n;
    
    public ReqBasedTCStatusReportHandler(TestRunService runService, RequirementService requirementService, I18nHelper i18n)
    {
        super(runService, requirementService);
        this.i18n = i18n;
    }

    @Override
    public String getReportView(Map<Long, ReqBasedReportStatisticsBean> reportBean, ReqBasedReportResultBean reportResultBean)
    {   
        log.debug("ReqBasedTCStatusReportHandler:getReportView - starts ");
        // Builds the shared parameters first, then renders the on-screen status template with
        // them.
        Map<String,Object> velocityParams = getVelocityParamsForReport(reportBean, reportResultBean);
        
        VelocityManager vm = ComponentAccessor.getVelocityManager();
        String html = vm.getEncodedBody("", "/templates/web/action/report/requirement/based/req-based-TC-status.vm", null, velocityParams);
        log.debug("ReqBasedTCStatusReportHandler:getReportView - ends "+vm);        
        return html;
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
        
        // Labels and all five count lists are filled in the same loop over this key set, so they
        // follow the map's iteration order together; for example two requirements with passed
        // counts 4 and 1 give a passed list of "[4, 1]" in the same order as the label keys.
        Set<Long> reqIds = reportBean.keySet(); 
        
        List<String> reqKeys = new ArrayList<String>();
        ChartJSPieDataSet passedchartData = new ChartJSPieDataSet();
        ChartJSPieDataSet failedchartData = new ChartJSPieDataSet();
        ChartJSPieDataSet blockedchartData = new ChartJSPieDataSet();
        ChartJSPieDataSet notTestedchartData = new ChartJSPieDataSet();
        ChartJSPieDataSet nachartData = new ChartJSPieDataSet();
        ArrayList<Integer> passed = new ArrayList<Integer>();
        ArrayList<Integer> failed = new ArrayList<Integer>();
        ArrayList<Integer> blocked = new ArrayList<Integer>();
        ArrayList<Integer> nottested = new ArrayList<Integer>();
        ArrayList<Integer> na = new ArrayList<Integer>();
        
        for(Long reqId : reqIds) {
            ReqBasedReportStatisticsBean bean = reportBean.get(reqId);
            // Requires every bean to carry a requirement issue, since getKey() is called on it
            // here.
            reqKeys.add(bean.getRequirementIssue().getKey());
            // Each count is added as it stands, so a null count set on a bean shows up as null in
            // the list text.
            passed.add(bean.getPassedRuns());
            failed.add(bean.getFailedRuns());
            blocked.add(bean.getBlockedRuns());
            nottested.add(bean.getNotTestedRuns());
            na.add(bean.getNaRuns());
        }
        
        
        
        // Each list's toString text, such as "[4, 1]", goes through getDefectKeys to become the
        // series values, so the status colours stay the same as the ones the lozenges use
        // elsewhere.
        passedchartData.addDataSet(i18n.getText("synapse.status.testrun.passed"), getDefectKeys(passed.toString()), TestRunStatusEnum.PASSED.getLozenge().getColor());
        failedchartData.addDataSet(i18n.getText("synapse.status.testrun.failed"), getDefectKeys(failed.toString()), TestRunStatusEnum.FAILED.getLozenge().getColor());
        blockedchartData.addDataSet(i18n.getText("synapse.status.testrun.blocked"), getDefectKeys(blocked.toString()), TestRunStatusEnum.BLOCKED.getLozenge().getColor());
        notTestedchartData.addDataSet(i18n.getText("synapse.status.testrun.not.tested"), getDefectKeys(nottested.toString()), TestRunStatusEnum.NOT_TESTED.getLozenge().getColor());
        nachartData.addDataSet(i18n.getText("synapse.status.testrun.na"), getDefectKeys(na.toString()), TestRunStatusEnum.NOT_APPLICABLE.getLozenge().getColor());
        
        // The labels go through the same toString and getDefectKeys step as the five value lists.
        velocityParams.put("chartlabels", getDefectKeys(reqKeys.toString()));
        velocityParams.put("passedDataSet", passedchartData);
        velocityParams.put("failedDataSet", failedchartData);
        velocityParams.put("blockedDataSet", blockedchartData);
        velocityParams.put("notTestedDataSet", notTestedchartData);
        velocityParams.put("naDataSet", nachartData);
        
        return velocityParams;
    }

    

    @Override
    public String getExportView(Map<Long, ReqBasedReportStatisticsBean> reportStatistics, ReqBasedReportResultBean inputBean)
    {
        log.debug("ReqBasedTCStatusReportHandler:getReportView - starts ");
        Map<String,Object> velocityParams = getVelocityParamsForReport(reportStatistics, inputBean);        
        VelocityManager vm = ComponentAccessor.getVelocityManager();
        // Export and email render the same template, and this "source" value is the only parameter
        // that tells the two apart.
        velocityParams.put("source","Export");
        String html = vm.getEncodedBody("", "/templates/web/action/report/requirement/based/req-based-TC-status-export.vm", null, velocityParams);
        log.debug("ReqBasedTCStatusReportHandler:getReportView - ends "+vm);        
        return html;
    }
    
    @Override
    public String getEmailView(Map<Long, ReqBasedReportStatisticsBean> reportStatistics, ReqBasedReportResultBean inputBean)
    {
        log.debug("ReqBasedTCStatusReportHandler:getReportView - starts ");
        Map<String,Object> velocityParams = getVelocityParamsForReport(reportStatistics, inputBean);        
        VelocityManager vm = ComponentAccessor.getVelocityManager();
        // Marks the render as email output for the shared export template.
        velocityParams.put("source","Email");
        String html = vm.getEncodedBody("", "/templates/web/action/report/requirement/based/req-based-TC-status-export.vm", null, velocityParams);
        log.debug("ReqBasedTCStatusReportHandler:getReportView - ends "+vm);        
        return html;
    }
    

    @Override
    public String getExportFileName() {
        // Base name used for the exported file; it differs from the execution report's name, so
        // exports from the two reports get different file names.
        return "ReqBasedTCExecutionStatusReport";
    }
}
