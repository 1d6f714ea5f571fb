/*
 * Renders the test-cycle versus defect-priority report. For each test cycle in the
 * "TestCycleVsDefect" statistics it takes the defect count of every Jira priority and turns those
 * counts into one ChartJSPieDataSet per priority, alongside a label list of cycle names.
 * getVelocityParamsForReport does this work for all three views. getCycleName turns each cycle id
 * into a display name through TestCycleService, falling back to the id. Page, export and email
 * views differ only in template and in the "source" value the last two add.
 */
package com.zalviria.synapse.report.testexecution;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapse.bean.ChartJSPieDataSet;
import com.zalviria.synapse.bean.TestCycleOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.service.TestCycleService;
import com.zalviria.synapse.service.TestRunService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class TestCycleVsDefectReportHandler extends AbstractTestExecutionReportHandler {

	private static final Logger log = Logger.getLogger(TestCycleVsDefectReportHandler.class);
	private TestCycleService cycleService;
	private I18nHelper i18n;
	
	public TestCycleVsDefectReportHandler(TestRunService runService, TestCycleService cycleService, I18nHelper i18n){
		super(runService, cycleService, i18n);
		this.i18n = i18n;
		this.cycleService = cycleService;
	}
	
	@Override
	public String getExportView(Map<String, Map<String, TestExecBasedReportStatisticsBean>> reportBean,
			TestExecutionReportInputBean reportResultBean) {
		Map<String, Object> velocityParams = getVelocityParamsForReport(reportBean, reportResultBean);
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		// Added after the shared parameters so the export template, which getEmailView also uses,
		// knows it is producing an export.
		velocityParams.put("source", "Export");
		String html = vm.getEncodedBody("", "/templates/web/action/report/testexecution/based/testcycle-vs-defect-export.vm", null, velocityParams);
		log.debug("TestCycleVsDefectReportHandler : getReportView -ends " + velocityParams);
		return html;
	}
	
	@Override
	public String getReportView(Map<String, Map<String, TestExecBasedReportStatisticsBean>> reportBean,
			TestExecutionReportInputBean reportResultBean) {
		Map<String, Object> velocityParams = getVelocityParamsForReport(reportBean, reportResultBean);
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		String html = vm.getEncodedBody("", "/templates/web/action/report/testexecution/based/testcycle-vs-defect.vm", null, velocityParams);
		log.debug("TestCycleVsDefectReportHandler : getReportView -ends " + velocityParams);
		return html;
	}
	
	/**
	 * Builds chart data from the "TestCycleVsDefect" map, which is keyed by cycle id string. The
	 * priority lists and the label list are filled in the same cycle order, so position i in each
	 * refers to the same cycle.
	 */
	private Map<String, Object> getVelocityParamsForReport(Map<String, Map<String, TestExecBasedReportStatisticsBean>> reportBean,
			TestExecutionReportInputBean reportResultBean) {
		log.debug("TestCycleVsDefectReportHandler : getReportView -starts");
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		velocityParams.put("this", this);
		velocityParams.put("i18n", i18n);
		velocityParams.put("currentProjKey", reportResultBean.getCurrentProjKey());
		velocityParams.put("projectKey", reportResultBean.getProject()!=null ? reportResultBean.getProject().getKey() : null);
		velocityParams.put("testCycle", reportResultBean.getCycleId());
		velocityParams.put("testPlan", reportResultBean.getTpKey());
		velocityParams.put("fromDate", reportResultBean.getExecutionStartDate());
		velocityParams.put("toDate", reportResultBean.getExecutionEndDate());
		reportBean.keySet();
		Map<String, TestExecBasedReportStatisticsBean> statistics = reportBean.get("TestCycleVsDefect");
		
		velocityParams.put("statBeanMap", statistics);
		
		List<String> testCycles = new ArrayList<>();
		Set<String> testCycleSet = statistics.keySet();
		// Every priority Jira defines is included, not only those with defects, so each one gets a
		// data set even when all its counts are zero.
		Collection<Priority> priorities = ComponentAccessor.getConstantsManager().getPriorities();
		
		velocityParams.put("priorities", priorities);
		
		// Keyed by priority id. LinkedHashMap keeps the order in which the priorities were
		// returned, and the data sets are built in that order.
		Map<String, ChartJSPieDataSet> priortyChartsObj = new LinkedHashMap<String, ChartJSPieDataSet>();
		Map<String,List<Integer>> priortyListObj = new LinkedHashMap<String, List<Integer>>();
		Map<String,String> priortyColourObj = new LinkedHashMap<String, String>();
		// Maps an id back to its name, because bean counts are keyed by priority name while the
		// structures here use the id.
		Map<String,String> priorityIdAndName = new HashMap<String, String>();
		
		// Set up a data set, value list, colour and name per priority id
		for (Priority priorityObj : priorities) {
			priortyChartsObj.put(priorityObj.getId(), new ChartJSPieDataSet());
			priortyListObj.put(priorityObj.getId(), new ArrayList<Integer>());
			priortyColourObj.put(priorityObj.getId(),priorityObj.getStatusColor() );
			priorityIdAndName.put(priorityObj.getId(), priorityObj.getName());
        };
        
        // Defect count per priority for each test cycle
		for(String testCycle : testCycleSet){
			TestExecBasedReportStatisticsBean bean = statistics.get(testCycle);
			testCycles.add(getCycleName(testCycle));
			// getDefectPriorities creates an empty map when none is set, so a cycle without
			// defects gives zeros instead of failing.
			Map<String, Integer> defectPriorityStat = bean.getDefectPriorities();
			for (Priority priorityObj : priorities) {
				priortyListObj.get(priorityObj.getId()).add(defectPriorityStat.get(priorityObj.getName()) == null ? 0 : defectPriorityStat.get(priorityObj.getName()));
	        };
		};
		
		for(String priorityChartObj: priortyChartsObj.keySet()) {
			// Each data set gets the priority name as its label, its status colour, and the list's
			// toString text (for example "[2, 0]") passed through getDefectKeys as its values.
			priortyChartsObj.get(priorityChartObj).addDataSet(priorityIdAndName.get(priorityChartObj),getDefectKeys(priortyListObj.get(priorityChartObj).toString()), priortyColourObj.get(priorityChartObj));
		}
		
		velocityParams.put("priortyChartsObj",  priortyChartsObj);
		// Labels follow the same cycle order as every priority's values, for example "[Cycle A,
		// Cycle B]" before getDefectKeys.
		velocityParams.put("chartlabels", getDefectKeys(testCycles.toString()));
		return velocityParams;
	}
	
	/**
	 * Looks up the cycle by its numeric id and returns its name. A non-numeric id such as "abc",
	 * or an InvalidDataException from the service, makes the raw id string the label instead.
	 */
	public String getCycleName(String testCycleId){
		log.debug("testCycleId : " + testCycleId);
		try {
			Integer cycleId = Integer.valueOf(testCycleId);
			TestCycleOutputBean cycleOutputBean = cycleService.getCycle(cycleId);
			log.debug("cycleOutputBean: " + cycleOutputBean);
			return cycleOutputBean.getName();
		} catch (NumberFormatException | InvalidDataException e) {
			e.printStackTrace();
		}
		return testCycleId ;
	}
	
	@Override
	public String getEmailView(Map<String, Map<String, TestExecBasedReportStatisticsBean>> reportBean, TestExecutionReportInputBean inputBean) {
		Map<String, Object> velocityParams = getVelocityParamsForReport(reportBean, inputBean);
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		// Shares the export template with getExportView; this "source" value is the only
		// difference.
		velocityParams.put("source", "Email");
		String html = vm.getEncodedBody("", "/templates/web/action/report/testexecution/based/testcycle-vs-defect-export.vm", null, velocityParams);
		log.debug("TestCycleVsDefectReportHandler : getReportView -ends " + velocityParams);
		return html;
	}
	
	@Override
	public String getExportFileName() {
		return "TestCycleVsDefectReport";
	}
}
