/*
 * Maps a report type string to a new report handler subclass, giving each the same run service,
 * cycle service and i18n helper it was built with. A new handler is created on every call.
 */
package com.zalviria.synapse.report.testexecution;

import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.service.TestCycleService;
import com.zalviria.synapse.service.TestRunService;

public class DefaultTestExecutionReportFactory implements
		TestExecutionReportFactory {
	
	private TestRunService runService;
	private TestCycleService cycleService;
	private I18nHelper i18n;

	public DefaultTestExecutionReportFactory(TestRunService runService,
			TestCycleService cycleService, I18nHelper i18n) {
		super();
		this.runService = runService;
		this.cycleService = cycleService;
		this.i18n = i18n;
	}

	/**
	 * Matching is exact and case-sensitive; an unknown type returns null instead of throwing, and
	 * a null type fails on the first equals call.
	 */
	@Override
	public AbstractTestExecutionReportHandler getReportHandler(String reportType) throws InvalidDataException {
		
		AbstractTestExecutionReportHandler reportHandler = null;
		if(reportType.equals("TestCaseExecutionVsTesterReport")){
			reportHandler = new TestExecutionVsTesterReportHandler(runService, cycleService, i18n);
		} else if(reportType.equals("TesterVsDefectReport")){
			reportHandler = new TesterVsDefectReportHandler(runService, cycleService, i18n);
		} else if(reportType.equals("TestExecutionVsTestCycle")){
			reportHandler = new TestExecutionVsTestCycleReportHandler(runService, cycleService, i18n);
		
		} else if(reportType.equals("TestCycleVsDefectReport")){
			reportHandler = new TestCycleVsDefectReportHandler(runService, cycleService, i18n);
		
		} else if(reportType.equals("ExecutedDateVsTesterExecRuns")){
			reportHandler = new ExecutedDateVsTesterReportHandler(runService, cycleService, i18n);
		
		} else if(reportType.equals("ExecutedDateVsDefect")){
			reportHandler = new ExecutedDateVsDefectReportHandler(runService, cycleService, i18n);
		
		} 
		
		return reportHandler;
	}

}
