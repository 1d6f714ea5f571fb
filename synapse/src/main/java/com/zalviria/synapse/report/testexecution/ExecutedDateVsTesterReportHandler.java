/*
 * Renders the executed-date versus tester-run report as a page, an export or an email body. Each
 * view first calls getVelocityParamsForReport, which reads the "ExecutedDateVsTesterExecRuns"
 * entry of the report map. For every date it sums the runs each tester executed, stores that sum
 * on the date's bean and gathers the distinct testers across all dates. The view then renders a
 * template with those parameters. Export and email share one template and are told apart by the
 * "source" value they add.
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

public class ExecutedDateVsTesterReportHandler extends AbstractTestExecutionReportHandler {

	private static final Logger log = Logger.getLogger(ExecutedDateVsTesterReportHandler.class);
	private TestCycleService cycleService;
	private I18nHelper i18n;
	
	public ExecutedDateVsTesterReportHandler(TestRunService runService, TestCycleService cycleService, I18nHelper i18n){
		super(runService, cycleService, i18n);
		this.i18n = i18n;
		this.cycleService = cycleService;
	}
	
	@Override
	public String getExportView(Map<String, Map<String, TestExecBasedReportStatisticsBean>> reportBean,
			TestExecutionReportInputBean inputBean) {
		Map<String, Object> velocityParams = getVelocityParamsForReport(reportBean, inputBean);
		
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		// Set after the shared parameters so the shared export template can distinguish this call
		// from getEmailView.
		velocityParams.put("source", "Export");
		String html = vm.getEncodedBody("", "/templates/web/action/report/testexecution/based/execdate-vs-tester-execruns-export.vm", null, velocityParams);
		log.debug("TestCycleVsDefectReportHandler : getReportView -ends " + velocityParams);
		return html;

	}
	
	/**
	 * Collects the input filters and the "ExecutedDateVsTesterExecRuns" statistics for the
	 * templates. Each date's bean gets setTotalRunsExecuted called on it. Repeated calls recompute
	 * the same totals from the tester counts rather than adding to the previous ones.
	 */
	private Map<String, Object> getVelocityParamsForReport(Map<String, Map<String, TestExecBasedReportStatisticsBean>> reportBean,
			TestExecutionReportInputBean inputBean) {
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		velocityParams.put("this", this);
		velocityParams.put("i18n", i18n);
		velocityParams.put("currentProjKey", inputBean.getCurrentProjKey());
		// Null project gives a null projectKey rather than an exception.
		velocityParams.put("projectKey", inputBean.getProject()!=null ? inputBean.getProject().getKey() : null);
		velocityParams.put("testCycle", inputBean.getCycleId());
		velocityParams.put("testPlan", inputBean.getTpKey());
		velocityParams.put("fromDate", inputBean.getExecutionStartDate());
		velocityParams.put("toDate", inputBean.getExecutionEndDate());
		
		reportBean.keySet();
		Map<String, TestExecBasedReportStatisticsBean> statistics = reportBean.get("ExecutedDateVsTesterExecRuns");
		velocityParams.put("statBeanMap", statistics);
		int totalRuns = 0;
		List<String> testers = new ArrayList<>();
		log.debug("statistics.keySet() " +statistics.keySet());
		for(String executedDate : statistics.keySet()){
			log.debug("executedDate " +executedDate);
			TestExecBasedReportStatisticsBean bean = statistics.get(executedDate);
			Map<String, Integer> testerExecRuns = bean.getTesterExecutedRuns();
			log.debug("testerExecRuns " +testerExecRuns);
			// Starts from zero per date. Example: {ann=4, raj=1} gives 5 for that date, and a
			// following date with {raj=2} gives 2, not 7.
			totalRuns = 0;
			if(testerExecRuns != null){
				for(String tester : testerExecRuns.keySet()){
					// Null run counts are treated as 0.
					totalRuns += testerExecRuns.get(tester) != null ? testerExecRuns.get(tester) : 0;
					log.debug("tester " +tester);
					// Each tester is added once, on first appearance, so "testers" lists every
					// tester seen on any date, in the order first met. A linear contains check is
					// used for this.
					if(!testers.contains(tester)) testers.add(tester);
				} 
			}
			// Dates with no tester map are still given a total of 0.
			bean.setTotalRunsExecuted(totalRuns);
		}
		velocityParams.put("testers", testers);
		return velocityParams;
	}
		
	
	@Override
	public String getReportView(Map<String, Map<String, TestExecBasedReportStatisticsBean>> reportBean,
			TestExecutionReportInputBean reportResultBean) {
		log.debug("ExecutedDateVsTesterReportHandler : getReportView -starts");
		Map<String, Object> velocityParams = getVelocityParamsForReport(reportBean, reportResultBean);
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		// The page view renders the non-export template and adds no "source" value.
		String html = vm.getEncodedBody("", "/templates/web/action/report/testexecution/based/execdate-vs-tester-execruns.vm", null, velocityParams);
		log.debug("ExecutedDateVsTesterReportHandler : getReportView -ends " + html);
		return html;
	}
		
	private long randomColorFactor() { 
		return Math.round(Math.random() * 255); 
	} 
		 
	private String randomColor() { 
		return "rgba("+randomColorFactor()+","+randomColorFactor()+","+randomColorFactor()+","+0.9+")"; 
	}
	
	private String getStatusColor(String status) {
		return null;
	}

	@Override
	public String getEmailView(Map<String, Map<String, TestExecBasedReportStatisticsBean>> reportBean, TestExecutionReportInputBean inputBean) {
		Map<String, Object> velocityParams = getVelocityParamsForReport(reportBean, inputBean);
		
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		// Same export template as getExportView; "Email" here selects the email variant inside the
		// template.
		velocityParams.put("source", "Email");
		String html = vm.getEncodedBody("", "/templates/web/action/report/testexecution/based/execdate-vs-tester-execruns-export.vm", null, velocityParams);
		log.debug("TestCycleVsDefectReportHandler : getReportView -ends " + velocityParams);
		return html;
	}
	
	@Override
	public String getExportFileName() {
		return "ExecutedDateVsTesterReport";
	}
}
