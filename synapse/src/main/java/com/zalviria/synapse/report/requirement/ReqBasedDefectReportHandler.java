/*
 * Renders the per-requirement defect report: a chart of how many defects each requirement has,
 * plus the statistics map itself for the template. The screen, export and email views all build
 * the same parameter map through getVelocityParamsForReport. Export and email then set a "source"
 * value of Export or Email and render defectsExportView, while the screen view renders
 * defectsReportView.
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

public class ReqBasedDefectReportHandler extends AbstractReqBasedReportHandler {

    private static final Logger log = Logger.getLogger(ReqBasedDefectReportHandler.class);
    private I18nHelper i18n;
    
    
    public ReqBasedDefectReportHandler(TestRunService runService, RequirementService requirementService,
			I18nHelper i18n) {
		super(runService, requirementService);
		this.i18n = i18n;
	}


	@Override
    public String getReportView(Map<Long, ReqBasedReportStatisticsBean> reportBean, ReqBasedReportResultBean reportResultBean) {
     	
        Map<String,Object> velocityParams = getVelocityParamsForReport(reportBean, reportResultBean);
        
        VelocityManager vm = ComponentAccessor.getVelocityManager();
        
        // The full template path is passed as the template name, so the directory argument is
        // empty.
        return vm.getEncodedBody("", defectsReportView, null, velocityParams);

    }


	/**
     * returns Velocity Params for Defect Report
     */
	private Map<String, Object> getVelocityParamsForReport( Map<Long, ReqBasedReportStatisticsBean> reportBean,	ReqBasedReportResultBean reportResultBean) {
		
		// Starts from Jira's default Velocity params and adds the report filters from the result
		// bean. "this" exposes the handler to the template, including getDefectKeys and getIssue.
		Map<String,Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
        velocityParams.put("statBeanMap",reportBean);
        velocityParams.put("jql",reportResultBean.getJql());
        velocityParams.put("fromDate", reportResultBean.getFromDate());
        velocityParams.put("toDate", reportResultBean.getToDate());
        velocityParams.put("testPlan", reportResultBean.getPlanKey());
        velocityParams.put("testCycle", reportResultBean.getCycleId());
        velocityParams.put("exportImage", reportResultBean.getExportImage());
        velocityParams.put("i18n", i18n);
        velocityParams.put("this", this);
        
        Set<Long> reqIds = reportBean.keySet();
        List<String> reqKeys = new ArrayList<String>();
        ChartJSPieDataSet defectschartData = new ChartJSPieDataSet();
        ArrayList<Integer> defects =new ArrayList<Integer>();
        // reqKeys and defects are filled in the same key order, so the nth chart label belongs to
        // the nth count.
        for(Long reqId : reqIds){
			ReqBasedReportStatisticsBean bean=reportBean.get(reqId);
			reqKeys.add(bean.getRequirementIssue().getKey());
			// defectsCount comes from getStatisticsBean and counts each run-defect link, not each
			// distinct defect.
			defects.add(bean.getDefectsCount());
		}
        log.debug("defects : "+defects);
		// Both lists become comma-separated strings through getDefectKeys. For example, two
		// requirements with 2 and 0 defects give the data "2, 0" and labels holding their two keys
		// separated by ", ".
		defectschartData.addDataSet(i18n.getText("synapse.status.testrun.passed"), getDefectKeys(defects.toString()), "green");
        velocityParams.put("chartlabels",getDefectKeys(reqKeys.toString()));
        velocityParams.put("defectDataSet",defectschartData);
		return velocityParams;
	}


	/* (non-Javadoc)
	 * @see com.zalviria.synapse.report.requirement.AbstractReqBasedReportHandler#getExportView(java.util.Map, com.zalviria.synapse.bean.ReqBasedReportResultBean)
	 */
	@Override
	public String getExportView(
			Map<Long, ReqBasedReportStatisticsBean> reportStatistics,
			ReqBasedReportResultBean inputBean) {
		
		
		Map<String,Object> velocityParams = getVelocityParamsForReport(reportStatistics, inputBean);
        VelocityManager vm = ComponentAccessor.getVelocityManager();
        // The source flag is the only difference between export and email output, since both
        // render defectsExportView.
        velocityParams.put("source", "Export");
        return vm.getEncodedBody("", defectsExportView, null, velocityParams);
	}


	/* (non-Javadoc)
	 * @see com.zalviria.synapse.report.requirement.AbstractReqBasedReportHandler#getEmailView(java.util.Map, com.zalviria.synapse.bean.ReqBasedReportResultBean)
	 */
	@Override
	public String getEmailView(
			Map<Long, ReqBasedReportStatisticsBean> reportStatistics,
			ReqBasedReportResultBean inputBean) {
		
		Map<String,Object> velocityParams = getVelocityParamsForReport(reportStatistics, inputBean);
		velocityParams.put("source", "Email");
        VelocityManager vm = ComponentAccessor.getVelocityManager();
        return vm.getEncodedBody("", defectsExportView, null, velocityParams);
		
	}
	
	@Override
	public String getExportFileName() {
		return "ReqBasedDefectReport";
	}
}
