/*
 * Maps a report type name to a new handler, giving it the services and the I18nHelper this factory
 * was built with. The names TestCaseExecutionReport, TestCaseStatusReport, DefectReport and
 * DefectStatusReport each select one handler class; any other name returns null.
 */
package com.zalviria.synapse.report.requirement;

import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.service.RequirementService;
import com.zalviria.synapse.service.TestRunService;

public class DefaultReqBasedReportFactory implements ReqBasedReportFactory{
	
	private TestRunService runService;
	
	private RequirementService requirementService;
	
	private I18nHelper i18n;
	
	
	public DefaultReqBasedReportFactory(TestRunService runService,
			RequirementService requirementService, I18nHelper i18n) {
		super();
		this.runService = runService;
		this.requirementService = requirementService;
		this.i18n = i18n;
	}


	@Override
	public AbstractReqBasedReportHandler getReportHandler(String reportType) throws InvalidDataException {
		
		AbstractReqBasedReportHandler reportHandler = null;
		// Matching is exact and case-sensitive, and each call builds a fresh handler instead of
		// reusing one.
		if(reportType.equals("TestCaseExecutionReport")){
			reportHandler = new ReqBasedTCExecutionReportHandler(runService, requirementService, i18n);
		}else if(reportType.equals("TestCaseStatusReport")){
			reportHandler = new ReqBasedTCStatusReportHandler(runService, requirementService, i18n);
		}else if(reportType.equals("DefectReport")){
			reportHandler = new ReqBasedDefectReportHandler(runService, requirementService, i18n);
		}else if(reportType.equals("DefectStatusReport")){
			reportHandler = new ReqBasedDefectStatusReportHandler(runService, requirementService, i18n);
		}
		
		return reportHandler;
	}

}
