/*
 * Renders the executed-date versus raised-defects report as a page, an export or an email body by
 * building one shared set of Velocity parameters and passing them to a template. Each view method
 * first calls getVelocityParamsForReport. That method reads the "ExecutedDateVsDefect" entry of
 * the report map, writes each date's defect total back into that date's statistics bean and
 * collects the distinct testers. The view then chooses its template. Export and email use the same
 * template and differ only in the "source" value they add afterwards.
 */
package com.zalviria.synapse.report.testexecution;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapse.service.TestCycleService;
import com.zalviria.synapse.service.TestRunService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ExecutedDateVsDefectReportHandler extends AbstractTestExecutionReportHandler {

	private static final Logger log = Logger.getLogger(ExecutedDateVsDefectReportHandler.class);
	private I18nHelper i18n;
	
	public ExecutedDateVsDefectReportHandler(TestRunService runService, TestCycleService cycleService, I18nHelper i18n){
		super(runService, cycleService, i18n);
		this.i18n = i18n;
	}
	
	@Override
	public String getExportView(Map<String, Map<String, TestExecBasedReportStatisticsBean>> reportBean,
			TestExecutionReportInputBean inputBean) {
		Map<String, Object> velocityParams = getVelocityParamsForReport(reportBean, inputBean);
		
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		// "source" is added after the shared parameters are built so the export template can tell
		// this call apart from the email view, which renders the same file.
		velocityParams.put("source", "Export");
		String html = vm.getEncodedBody("", "/templates/web/action/report/testexecution/based/execdate-vs-tester-raiseddefects-export.vm", null, velocityParams);
		log.debug("ExecutedDateVsDefectReportHandler : getReportView -ends " + velocityParams);
		return html;
	}

	/**
	 * Builds the parameters shared by all three views. It expects reportBean to contain an
	 * "ExecutedDateVsDefect" map keyed by executed date. Every bean in that map is changed in
	 * place, so the beans the template receives as "statBeanMap" already carry their totals.
	 */
	private Map<String, Object> getVelocityParamsForReport(Map<String, Map<String, TestExecBasedReportStatisticsBean>> reportBean,
			TestExecutionReportInputBean inputBean) {
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		velocityParams.put("this", this);
		velocityParams.put("i18n", i18n);
		velocityParams.put("currentProjKey", inputBean.getCurrentProjKey());
		// projectKey is null when the input has no project, instead of calling getKey on null.
		velocityParams.put("projectKey", inputBean.getProject()!=null ? inputBean.getProject().getKey() : null);
		velocityParams.put("testCycle", inputBean.getCycleId());
		velocityParams.put("testPlan", inputBean.getTpKey());
		velocityParams.put("fromDate", inputBean.getExecutionStartDate());
		velocityParams.put("toDate", inputBean.getExecutionEndDate());
		
		reportBean.keySet();
		Map<String, TestExecBasedReportStatisticsBean> statistics = reportBean.get("ExecutedDateVsDefect");
		
		velocityParams.put("statBeanMap", statistics);
		int totalDefects = 0;
		List<String> testers = new ArrayList<>();
		log.debug("statistics.keySet() " +statistics.keySet());
		for(String executedDate : statistics.keySet()){
			log.debug("executedDate " +executedDate);
			TestExecBasedReportStatisticsBean bean = statistics.get(executedDate);
			Map<String, Integer> testerRaisedDefects = bean.getTesterRaisedDefects();
			log.debug("testerRaisedDefects " +testerRaisedDefects);
			// Reset for each date so a total covers only that date's testers. Example: {alice=2,
			// bob=3} on one date and {bob=1, carol=4} on the next give totals 5 and 5, not 5 and
			// 10.
			totalDefects = 0;
			if(testerRaisedDefects != null){
				for(String tester : testerRaisedDefects.keySet()){
					// A tester mapped to a null count adds 0.
					totalDefects += testerRaisedDefects.get(tester) != null ? testerRaisedDefects.get(tester) : 0;
					log.debug("tester " +tester);
					// Keeps each tester once, in first-seen order. With the example above the list
					// passed as "testers" ends as [alice, bob, carol].
					if(!testers.contains(tester)) testers.add(tester);
				} 
			}
			// A date whose tester map is null still gets a total of 0.
			bean.setTotalDefectsRaised(totalDefects);
		}
		velocityParams.put("testers", testers);
		return velocityParams;
	}
		
	
	@Override
	public String getReportView(Map<String, Map<String, TestExecBasedReportStatisticsBean>> reportBean,
			TestExecutionReportInputBean reportResultBean) {
		log.debug("ExecutedDateVsDefectReportHandler : getReportView -starts");
		Map<String, Object> velocityParams = getVelocityParamsForReport(reportBean, reportResultBean);
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		// The on-screen view uses its own template and sets no "source" value.
		String html = vm.getEncodedBody("", "/templates/web/action/report/testexecution/based/execdate-vs-tester-raiseddefects.vm", null, velocityParams);
		log.debug("ExecutedDateVsDefectReportHandler : getReportView -ends " + html);
		return html;
	}

	@Override
	public String getEmailView(Map<String, Map<String, TestExecBasedReportStatisticsBean>> reportBean, TestExecutionReportInputBean inputBean) {
		Map<String, Object> velocityParams = getVelocityParamsForReport(reportBean, inputBean);
		
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		// Uses the same export template as getExportView; only this "source" value tells the
		// template it is building an email body.
		velocityParams.put("source", "Email");
		String html = vm.getEncodedBody("", "/templates/web/action/report/testexecution/based/execdate-vs-tester-raiseddefects-export.vm", null, velocityParams);
		log.debug("ExecutedDateVsDefectReportHandler : getReportView -ends " + velocityParams);
		return html;
	}
	
	@Override
	public String getExportFileName() {
		return "ExecutedDateVsDefectReport";
	}
}
