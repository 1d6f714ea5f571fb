/*
 * Builds HTML for a report comparing test-run outcomes per tester, in on-screen, export and email
 * renderings. Each view method calls getVelocityParamsForReport, which copies the filter values
 * from the input bean and reads the per-tester statistics stored under
 * "TestCaseExecutionVsTesterReport". It walks the testers returned by the inherited
 * getOrderedTesters, counts each tester's five status lists and fills one coloured pie dataset per
 * status. Chart labels are the tester names joined by getTestersName. Export renders a separate
 * template, while email renders the on-screen template with source "Email".
 */
package com.zalviria.synapse.report.testexecution;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapse.bean.ChartJSPieDataSet;
import com.zalviria.synapse.enums.TestRunStatusEnum;
import com.zalviria.synapse.service.TestCycleService;
import com.zalviria.synapse.service.TestRunService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class TestExecutionVsTesterReportHandler extends AbstractTestExecutionReportHandler {

    private static final Logger log = Logger.getLogger(TestExecutionVsTesterReportHandler.class);
    private I18nHelper i18n;
    
    public TestExecutionVsTesterReportHandler(TestRunService runService, TestCycleService cycleService, I18nHelper i18n) {
		super(runService, cycleService, i18n);
		this.i18n = i18n;
	}

	@Override
	public String getExportView(Map<String, Map<String, TestExecBasedReportStatisticsBean>> reportBean, TestExecutionReportInputBean inputBean) {
        Map<String, Object> velocityParams = getVelocityParamsForReport(reportBean, inputBean);
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		velocityParams.put("source", "Export");
        String html = vm.getEncodedBody("", "/templates/web/action/report/testexecution/based/testexec-vs-tester-export.vm", null, velocityParams);
        log.debug("TestExecutionVsTesterReportHandler : getReportView -ends " + vm);
		return html;
	}
	
	private Map<String, Object> getVelocityParamsForReport(Map<String, Map<String, TestExecBasedReportStatisticsBean>> reportBean, TestExecutionReportInputBean inputBean){
		Map<String, Object> velocityParams =  ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
        // Lets the template call this handler's public methods, such as getTestersName.
        velocityParams.put("this", this);
        velocityParams.put("i18n", i18n);
        velocityParams.put("projectKey", inputBean.getProject() != null ? inputBean.getProject().getKey() : null);
        velocityParams.put("testCycle", inputBean.getCycleId());
        velocityParams.put("testPlan", inputBean.getTpKey());
        velocityParams.put("fromDate", inputBean.getExecutionStartDate());
        velocityParams.put("toDate", inputBean.getExecutionEndDate());
        // The caller must store the statistics under exactly this key; otherwise statistics is
        // null and the tester lookup has nothing to read.
        Map<String, TestExecBasedReportStatisticsBean> statistics = reportBean.get("TestCaseExecutionVsTesterReport");
        // getOrderedTesters is called twice on the same statistics: once for the template's
        // orderedTesters value and once to drive the loop below.
        velocityParams.put("orderedTesters", getOrderedTesters(statistics));
        velocityParams.put("statBeanMap", statistics);
        List<String> testers = new ArrayList<String>();
        Set<String> testerSet = getOrderedTesters(statistics);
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
        // One loop fills the labels and all five count lists, so index i in each refers to the
        // same tester.
        for(String tester : testerSet) {
        	TestExecBasedReportStatisticsBean bean = statistics.get(tester);
        	// Tester names are used as labels unchanged, with no lookup.
        	testers.add(tester);
        	// A null status list counts as zero; e.g. a tester with two failed runs and a null
        	// passed list adds 0 to passed and 2 to failed.
        	passed.add(bean.getPassedTcs() == null ? 0 : bean.getPassedTcs().size());
	        failed.add(bean.getFailedTcs() == null ? 0 : bean.getFailedTcs().size());
	        blocked.add(bean.getBlockedTcs() == null ? 0 : bean.getBlockedTcs().size());
	        nottested.add(bean.getNotTestedTcs() == null ? 0 : bean.getNotTestedTcs().size());
	        na.add(bean.getNotApplicableTcs() == null ? 0 : bean.getNotApplicableTcs().size());
        }
        
        // Each count list is rendered by toString, e.g. "[2, 0]", and passed through the inherited
        // getDefectKeys before being stored with a localized label and the status colour.
        passedchartData.addDataSet(i18n.getText("synapse.status.testrun.passed"), getDefectKeys(passed.toString()), TestRunStatusEnum.PASSED.getLozenge().getColor());
        failedchartData.addDataSet(i18n.getText("synapse.status.testrun.failed"), getDefectKeys(failed.toString()), TestRunStatusEnum.FAILED.getLozenge().getColor());
        blockedchartData.addDataSet(i18n.getText("synapse.status.testrun.blocked"), getDefectKeys(blocked.toString()), TestRunStatusEnum.BLOCKED.getLozenge().getColor());
        notTestedchartData.addDataSet(i18n.getText("synapse.status.testrun.not.tested"), getDefectKeys(nottested.toString()), TestRunStatusEnum.NOT_TESTED.getLozenge().getColor());
        nachartData.addDataSet(i18n.getText("synapse.status.testrun.na"), getDefectKeys(na.toString()), TestRunStatusEnum.NOT_APPLICABLE.getLozenge().getColor());
        // Labels are built by getTestersName, not by getDefectKeys as the counts are.
        velocityParams.put("chartlabels", getTestersName(testers));
        velocityParams.put("passedDataSet", passedchartData);
        velocityParams.put("failedDataSet", failedchartData);
        velocityParams.put("blockedDataSet", blockedchartData);
        velocityParams.put("notTestedDataSet", notTestedchartData);
        velocityParams.put("naDataSet", nachartData);
        return velocityParams;
	}
	
	@Override
	public String getReportView(Map<String, Map<String, TestExecBasedReportStatisticsBean>> reportBean, TestExecutionReportInputBean reportResultBean) {
		log.debug("TestExecutionVsTesterReportHandler : getReportView -starts");
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		Map<String, Object> velocityParams = getVelocityParamsForReport(reportBean, reportResultBean);
		String html = vm.getEncodedBody("", "/templates/web/action/report/testexecution/based/testexec-vs-tester.vm", null, velocityParams);
		log.debug("TestExecutionVsTesterReportHandler : getReportView -ends " + vm);
		return html;
	}

	@Override
	public String getEmailView(Map<String, Map<String, TestExecBasedReportStatisticsBean>> reportBean, TestExecutionReportInputBean inputBean) {
		Map<String, Object> velocityParams = getVelocityParamsForReport(reportBean, inputBean);
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		// Email renders the same template as the on-screen view; the "Email" source value is the
		// only difference in parameters.
		velocityParams.put("source", "Email");
		String html = vm.getEncodedBody("", "/templates/web/action/report/testexecution/based/testexec-vs-tester.vm", null, velocityParams);
        log.debug("TestExecutionVsTesterReportHandler : getReportView -ends " + velocityParams);
		return html;
	}

	@Override
	public String getExportFileName() {
		return "TestExecutionVsTesterReport";
	}
	
	// Joins the tester names with ":;" for use as chart labels
	public String getTestersName(List<String> testers){
		StringBuilder stringBuilder = new StringBuilder();
		int i = 0;
		for (String tester : testers) {
			// The counter skips the separator before the first name, so ["t1", "t2", "t3"] gives
			// "t1:;t2:;t3", one name gives just that name, and an empty list gives "".
			if(i != 0)
				stringBuilder.append(":;");
			stringBuilder.append(tester);
			i++;
		}
		return stringBuilder.toString();
	}

}
