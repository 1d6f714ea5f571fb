/*
 * Renders the requirement-based defect status report: for each requirement, the number of resolved
 * and unresolved defects, shown as two chart data sets that share one label list. Every view
 * builds its parameters through getVelocityParamsForReport. getReportView renders
 * defectStatusReportView, while getExportView and getEmailView add a source flag of Export or
 * Email and both render defectStatusExportView.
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

public class ReqBasedDefectStatusReportHandler extends AbstractReqBasedReportHandler {

	private static final Logger log = Logger.getLogger(ReqBasedDefectStatusReportHandler.class);

	private I18nHelper i18n;
	
	
	public ReqBasedDefectStatusReportHandler(TestRunService runService, RequirementService requirementService,
			I18nHelper i18n) {
		super(runService, requirementService);
		this.i18n = i18n;
	}


	@Override
	public String getReportView(Map<Long, ReqBasedReportStatisticsBean> reportBean,
			ReqBasedReportResultBean reportResultBean) {
		log.debug("ReqBasedDefectStatusReportHandler : getReportView -starts");

		Map<String, Object> velocityParams = getVelocityParamsForReport(reportBean, reportResultBean);

		VelocityManager vm = ComponentAccessor.getVelocityManager();

		// The whole template path is passed as the template name, so the directory argument is
		// empty.
		String html = vm.getEncodedBody("", AbstractReqBasedReportHandler.defectStatusReportView, null, velocityParams);

		log.debug("ReqBasedDefectStatusReportHandler : getReportView -ends " + vm);

		return html;

	}


	/**
	 * Copies the filters from the result bean into Jira's default Velocity params, then walks the
	 * statistics map in its key order so the labels and both count lists line up by index.
	 */
	private Map<String, Object> getVelocityParamsForReport(Map<Long, ReqBasedReportStatisticsBean> reportBean,	ReqBasedReportResultBean reportResultBean) {
		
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
		ChartJSPieDataSet resolvedchartData = new ChartJSPieDataSet();
		ChartJSPieDataSet unsolvedchartData = new ChartJSPieDataSet();
		ArrayList<Integer> resolved =new ArrayList<Integer>();
		ArrayList<Integer> unresolved =new ArrayList<Integer>();
		for(Long reqId : reqIds){
			ReqBasedReportStatisticsBean bean=reportBean.get(reqId);
			reqKeys.add(bean.getRequirementIssue().getKey());
			// A null count becomes 0, so every requirement keeps a value at its own position in
			// both data sets.
			resolved.add(bean.getResolvedDefects() == null ? 0:bean.getResolvedDefects());
			unresolved.add(bean.getUnresolvedDefects() == null ? 0:bean.getUnresolvedDefects());
		}
		// Each list becomes a comma-separated string through getDefectKeys: for example, resolved
		// [1, 0] and unresolved [2, 3] give "1, 0" and "2, 3". The label words are looked up as
		// i18n keys.
		resolvedchartData.addDataSet(i18n.getText("Resolved"), getDefectKeys(resolved.toString()), "green");
		unsolvedchartData.addDataSet(i18n.getText("UnResolved"), getDefectKeys(unresolved.toString()), "red");
		velocityParams.put("chartlabels",getDefectKeys(reqKeys.toString()));
		velocityParams.put("unsolvedchartData",unsolvedchartData);
		velocityParams.put("resolvedchartData",resolvedchartData);
		
		return velocityParams;
	}

	/* (non-Javadoc)
	 * @see com.zalviria.synapse.report.requirement.AbstractReqBasedReportHandler#getExportView(java.util.Map, com.zalviria.synapse.bean.ReqBasedReportResultBean)
	 */
	@Override
	public String getExportView(
			Map<Long, ReqBasedReportStatisticsBean> reportStatistics,
			ReqBasedReportResultBean inputBean) {
		log.debug("ReqBasedDefectStatusReportHandler : getReportView -starts");

		Map<String, Object> velocityParams = getVelocityParamsForReport(reportStatistics, inputBean);
		// Export and email share defectStatusExportView, and this flag is what sets them apart.
		velocityParams.put("source", "Export");
		VelocityManager vm = ComponentAccessor.getVelocityManager();

		String html = vm.getEncodedBody("", AbstractReqBasedReportHandler.defectStatusExportView, null, velocityParams);

		log.debug("ReqBasedDefectStatusReportHandler : getReportView -ends " + vm);

		return html;

	}

	/* (non-Javadoc)
	 * @see com.zalviria.synapse.report.requirement.AbstractReqBasedReportHandler#getEmailView(java.util.Map, com.zalviria.synapse.bean.ReqBasedReportResultBean)
	 */
	@Override
	public String getEmailView(
			Map<Long, ReqBasedReportStatisticsBean> reportStatistics,
			ReqBasedReportResultBean inputBean) {
		log.debug("ReqBasedDefectStatusReportHandler : getReportView -starts");

		Map<String, Object> velocityParams = getVelocityParamsForReport(reportStatistics, inputBean);

		VelocityManager vm = ComponentAccessor.getVelocityManager();
		// Marks the output as Email for the same shared export template.
		velocityParams.put("source", "Email");
		String html = vm.getEncodedBody("", AbstractReqBasedReportHandler.defectStatusExportView, null, velocityParams);

		log.debug("ReqBasedDefectStatusReportHandler : getReportView -ends " + vm);

		return html;
	}
	
	@Override
	public String getExportFileName() {
		return "ReqBasedDefectStatusReport";
	}
}
