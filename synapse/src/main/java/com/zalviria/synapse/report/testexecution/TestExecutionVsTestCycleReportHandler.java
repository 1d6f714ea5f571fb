/*
 * Builds HTML for a report comparing test-run outcomes across test cycles, in three renderings:
 * on-screen, export and email. Each public view method calls getVelocityParamsForReport, which
 * copies the filter values from the input bean, reads the per-cycle statistics stored under
 * "TestExecutionVsTestCycle" and turns each cycle's five status lists into counts. Those counts go
 * into pie datasets coloured from TestRunStatusEnum. The view method then adds a "source" marker
 * where needed and renders a Velocity template. getCycleName turns cycle ids into names through
 * TestCycleService for the chart labels.
 */
package com.zalviria.synapse.report.testexecution;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapse.bean.ChartJSPieDataSet;
import com.zalviria.synapse.bean.TestCycleOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.enums.TestRunStatusEnum;
import com.zalviria.synapse.service.TestCycleService;
import com.zalviria.synapse.service.TestRunService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class TestExecutionVsTestCycleReportHandler extends AbstractTestExecutionReportHandler {
	
	private static final Logger log = Logger.getLogger(TestExecutionVsTestCycleReportHandler.class);
    private I18nHelper i18n;
    /**
     * Kept in this class so getCycleName can look cycles up by id.
     */
    private TestCycleService cycleService;
	
	public TestExecutionVsTestCycleReportHandler(TestRunService runService, TestCycleService cycleService, I18nHelper i18n) {
		super(runService, cycleService, i18n);
        this.i18n = i18n;
        this.cycleService = cycleService;
	}

	@Override
	public String getReportView(Map<String, Map<String, TestExecBasedReportStatisticsBean>> reportBean, TestExecutionReportInputBean reportResultBean) {
		log.debug("TestExecutionVsTestCycleReportHandler : getReportView -starts");
		// No "source" key is added here, unlike the export and email views.
		Map<String, Object> velocityParams = getVelocityParamsForReport(reportBean, reportResultBean);
		VelocityManager vm = ComponentAccessor.getVelocityManager();
        String html = vm.getEncodedBody("", "/templates/web/action/report/testexecution/based/testexec-vs-testcycle.vm", null, velocityParams);
		log.debug("ReqBasedDefectStatusReportHandler : getReportView -ends "+ vm);
		return html;
	}

	@Override
	public String getExportView(Map<String, Map<String, TestExecBasedReportStatisticsBean>> reportBean, TestExecutionReportInputBean inputBean) {
        Map<String, Object> velocityParams = getVelocityParamsForReport(reportBean, inputBean);
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		// Added after the shared parameters are built, so the export template can tell this call
		// apart from the email call, which renders the same template.
		velocityParams.put("source", "Export");
        String html = vm.getEncodedBody("", "/templates/web/action/report/testexecution/based/testexec-vs-testcycle-export.vm", null, velocityParams);
        log.debug("TestCycleVsDefectReportHandler : getReportView -ends " + velocityParams);
		return html;
	}
	
	private Map<String, Object> getVelocityParamsForReport(Map<String, Map<String, TestExecBasedReportStatisticsBean>> reportBean, TestExecutionReportInputBean inputBean){
		Map<String, Object> velocityParams =  ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
        // Exposes the handler to the template, so the template can call its public methods such as
        // getCycleName.
        velocityParams.put("this", this);
        velocityParams.put("i18n", i18n);
        velocityParams.put("projectKey", inputBean.getProject() != null ? inputBean.getProject().getKey() : null);
        velocityParams.put("testCycle", inputBean.getCycleId());
        velocityParams.put("testPlan", inputBean.getTpKey());
        velocityParams.put("fromDate", inputBean.getExecutionStartDate());
        velocityParams.put("toDate", inputBean.getExecutionEndDate());
        // The caller must store the statistics under exactly this key; a missing entry leaves
        // statistics null and the keySet call below fails.
        Map<String, TestExecBasedReportStatisticsBean> statistics = reportBean.get("TestExecutionVsTestCycle");
        velocityParams.put("statBeanMap", statistics);
        List<String> testCyles = new ArrayList<String>();
        Set<String> testCycleSet = statistics.keySet();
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
        // The label list and all five count lists are filled in this one loop, so position i in
        // every list belongs to the same cycle.
        for(String testCycle : testCycleSet) {
        	TestExecBasedReportStatisticsBean bean = statistics.get(testCycle);
	        // The map key is a cycle id; getCycleName returns the cycle's name or, if lookup
	        // fails, the key itself.
	        testCyles.add(getCycleName(testCycle));
	        // A null status list counts as zero; e.g. a cycle with three passed runs and a null
	        // failed list adds 3 to passed and 0 to failed.
	        passed.add(bean.getPassedTcs() == null ? 0 : bean.getPassedTcs().size());
	        failed.add(bean.getFailedTcs() == null ? 0 : bean.getFailedTcs().size());
	        blocked.add(bean.getBlockedTcs() == null ? 0 : bean.getBlockedTcs().size());
	        nottested.add(bean.getNotTestedTcs() == null ? 0 : bean.getNotTestedTcs().size());
	        na.add(bean.getNotApplicableTcs() == null ? 0 : bean.getNotApplicableTcs().size());
        }
        // Each count list is rendered by toString, e.g. "[3, 0, 5]", and passed through the
        // inherited getDefectKeys before being stored with a localized label and the status
        // colour.
        passedchartData.addDataSet(i18n.getText("synapse.status.testrun.passed"), getDefectKeys(passed.toString()), TestRunStatusEnum.PASSED.getLozenge().getColor());
        failedchartData.addDataSet(i18n.getText("synapse.status.testrun.failed"), getDefectKeys(failed.toString()), TestRunStatusEnum.FAILED.getLozenge().getColor());
        blockedchartData.addDataSet(i18n.getText("synapse.status.testrun.blocked"), getDefectKeys(blocked.toString()), TestRunStatusEnum.BLOCKED.getLozenge().getColor());
        notTestedchartData.addDataSet(i18n.getText("synapse.status.testrun.not.tested"), getDefectKeys(nottested.toString()), TestRunStatusEnum.NOT_TESTED.getLozenge().getColor());
        nachartData.addDataSet(i18n.getText("synapse.status.testrun.na"), getDefectKeys(na.toString()), TestRunStatusEnum.NOT_APPLICABLE.getLozenge().getColor());
        velocityParams.put("chartlabels", getDefectKeys(testCyles.toString()));
        velocityParams.put("passedDataSet", passedchartData);
        velocityParams.put("failedDataSet", failedchartData);
        velocityParams.put("blockedDataSet", blockedchartData);
        velocityParams.put("notTestedDataSet", notTestedchartData);
        velocityParams.put("naDataSet", nachartData);
        return velocityParams;
	}
	
	/**
	 * Parses the key as an integer id and asks cycleService for the cycle. A non-numeric key such
	 * as "abc" raises NumberFormatException, and the service may raise InvalidDataException;
	 * either way the trace is printed and the raw key is returned as the label.
	 */
	public String getCycleName(String testCycleId) {
		log.debug("testCycleId : " +testCycleId);
          try{
        	Integer cycleId = Integer.valueOf(testCycleId);
        	TestCycleOutputBean cycleOutputBean = cycleService.getCycle(cycleId);
            log.debug("cycleOutputBean: "+cycleOutputBean);
            return cycleOutputBean.getName();
        } catch(NumberFormatException | InvalidDataException e){
            e.printStackTrace();
        }
		return testCycleId;
	}

	@Override
	public String getEmailView(Map<String, Map<String, TestExecBasedReportStatisticsBean>> reportBean, TestExecutionReportInputBean inputBean) {
		Map<String, Object> velocityParams = getVelocityParamsForReport(reportBean, inputBean);
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		// Email reuses the export template; the "Email" source value is what separates the two
		// renderings.
		velocityParams.put("source", "Email");
        String html = vm.getEncodedBody("", "/templates/web/action/report/testexecution/based/testexec-vs-testcycle-export.vm", null, velocityParams);
        log.debug("TestCycleVsDefectReportHandler : getReportView -ends " + velocityParams);
		return html;
	}

	@Override
	public String getExportFileName() {
		return "TestExecutionVsTestCycleReport";
	}

}
