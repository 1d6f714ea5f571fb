/*
 * Turns a list of requirement issues into per-requirement lists of test runs, and then into
 * statistics beans that concrete report handlers render. A caller passes the requirements and the
 * filter input to getTestRunsForReport, gives the resulting map (keyed by requirement id) to
 * getStatisticsBean, and hands that statistics map to one of the abstract view methods a subclass
 * implements. Both maps are LinkedHashMaps, so the order of the input requirement list carries
 * through to the rendered report. The shared template paths and getDefectKeys serve subclasses
 * when they build Velocity output.
 */
package com.zalviria.synapse.report.requirement;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.zalviria.synapse.bean.ReqBasedReportResultBean;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.enums.TestRunStatusEnum;
import com.zalviria.synapse.service.RequirementService;
import com.zalviria.synapse.service.TestRunService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Holds the two services used to gather runs; each subclass adds the rendering of screen, export
 * and email views and an export file name.
 */
public abstract class AbstractReqBasedReportHandler {
	
    private TestRunService runService;
    
    private RequirementService requirementService;
    
    private static final Logger log = Logger.getLogger(AbstractReqBasedReportHandler.class);
    
    /**
     * Velocity templates for on-screen reports, each rendered by a concrete handler's
     * getReportView.
     */
    protected static final String tcExecutionReportView =  "/templates/web/action/report/requirement/based/req-based-TC-exection.vm";
    
    protected static final String tcStatusReportView =  "/templates/web/action/report/requirement/based/req-based-TC-status.vm";
    
    protected static final String defectsReportView =  "/templates/web/action/report/requirement/based/req-based-defect.vm";
    
    protected static final String defectStatusReportView =  "/templates/web/action/report/requirement/based/req-based-defect-status.vm";
    
    /**
     * Velocity templates for exported output; the defect handlers render these for email as well.
     */
    protected static final String tcExecutionExportView =  "/templates/web/action/report/requirement/based/req-based-TC-exection-export.vm";
    
    protected static final String tcStatusExportView =  "/templates/web/action/report/requirement/based/req-based-TC-status-export.vm";
    
    protected static final String defectsExportView =  "/templates/web/action/report/requirement/based/req-based-defect-export.vm";
    
    protected static final String defectStatusExportView =  "/templates/web/action/report/requirement/based/req-based-defect-status-export.vm";
    
    
    

	/**
	 * Both services are kept for getTestRunsForReport; runService supplies runs and
	 * requirementService supplies the linked test cases.
	 */
	public AbstractReqBasedReportHandler(TestRunService runService, RequirementService requirementService ) {
		super();
		this.runService = runService;
		this.requirementService = requirementService;
	}
	
	/**
	 * Collects the test runs of each requirement's transitive test cases, filtered by
	 * cycle, plan or execution date range.
	 */
	public Map<Long, List<TestRunOutputBean>> getTestRunsForReport(List<Issue> requirements,ReqBasedReportInputBean reportInputBean){
		
		// Insertion order follows the requirements list, and getStatisticsBean and the rendered
		// charts keep that order.
		Map<Long, List<TestRunOutputBean>> testRunsMap = new LinkedHashMap<Long, List<TestRunOutputBean>>();
		 
		log.debug("getTestRunsForReport : starts.." + requirements);
		for(Issue requirement:requirements){
			 
			log.debug("getTestRunsForReport : requirement.."+requirement.getId());
			List<TestRunOutputBean> totalTestruns = new ArrayList<TestRunOutputBean>();
			try {
				// Test cases linked to the requirement directly or transitively. If this throws
				// InvalidDataException, the requirement gets no map entry at all, because the put
				// below sits inside the same try.
				Set<Issue> testcases = requirementService.getAllTransitiveTestCases(requirement.getId());
				
				log.debug("getTestRunsForReport : testcases.."+testcases);
				 
				// Filter precedence: with a plan and a cycle, at most one run per test case is
				// taken from that cycle. With a plan alone, every run in the plan is taken.
				// Without a plan, the execution date range is used even when a cycle id is set.
				if(reportInputBean.getTpId() != null && reportInputBean.getCycleId() != null){
					TestRunOutputBean testrun = null;
					for(Issue testcase:testcases){
						testrun = runService.getTestRunsOfCycle(reportInputBean.getCycleId(), testcase.getId());
						log.debug("testruns : cycle id.. for cycle id : "+reportInputBean.getCycleId()+" is :" + testrun);
						// A null run means the test case has no run in this cycle, so nothing is
						// added.
						if(testrun != null)
							totalTestruns.add(testrun);
					}
				}else if(reportInputBean.getTpId() != null){
					List<TestRunOutputBean> testruns = null;
					for(Issue testcase:testcases){
						testruns = runService.getTestRuns(reportInputBean.getTpId(), testcase.getId());
						log.debug("testruns : cycle id.. for plan id : "+reportInputBean.getTpId()+" are :" + testruns);
						if(testruns != null && testruns.size() > 0)
							totalTestruns.addAll(testruns);
					}
				}else{
					List<TestRunOutputBean> testruns = null;
					for(Issue testcase:testcases){
						testruns = runService.getTestRuns(reportInputBean.getExecutionStartDate(), reportInputBean.getExecutionEndDate(), testcase.getId());
						log.debug("testruns : cycle id.. for date range : "+reportInputBean.getExecutionStartDate()+" and "+reportInputBean.getExecutionEndDate()+ " are :" + testruns);
						if(testruns != null && testruns.size() > 0)
							totalTestruns.addAll(testruns);
					}
				}
				
				// A requirement whose test cases have no matching runs still gets an entry here,
				// holding an empty list.
				testRunsMap.put(requirement.getId(), totalTestruns);
				
				log.debug("testRunsMap : "+testRunsMap);
				
			} catch (InvalidDataException e) {
				log.debug(e.getMessage(), e);
			}
		}
		
		return testRunsMap;
		
	}
	
	/**
	 * Builds run, test case and defect statistics per requirement.
	 */
	public Map<Long, ReqBasedReportStatisticsBean> getStatisticsBean(Map<Long, List<TestRunOutputBean>> testRunOutputBeansMap){
    
		// Keys and their order mirror the input map.
		Map<Long,ReqBasedReportStatisticsBean> statisticsBeanMap = new LinkedHashMap<Long, ReqBasedReportStatisticsBean>();
		
		log.debug("getStatisticsBean:testRunOutputBeansMap : "+testRunOutputBeansMap);
		
		if(testRunOutputBeansMap != null && testRunOutputBeansMap.size() > 0){
			Set<Long> requirements = testRunOutputBeansMap.keySet();
			
			log.debug("requirements : "+requirements);
			
			for(Long requirement:requirements){
				
				log.debug("requirement : "+requirement);
				
				ReqBasedReportStatisticsBean reqStatBean = new ReqBasedReportStatisticsBean();
				// The requirement issue is reloaded from Jira by id so the bean can carry its key
				// and project for the template.
				Issue reqIssue = ComponentAccessor.getIssueManager().getIssueObject(requirement);
				reqStatBean.setRequirementIssue(reqIssue);
				reqStatBean.setProject(reqIssue.getProjectObject());
				Set<Issue> defectsList = new HashSet<Issue>();
				List<TestRunOutputBean> testRuns = testRunOutputBeansMap.get(requirement);
				log.debug("Runs for Requirement : " + testRuns);
				log.debug("requirement " + requirement);
				List<Long> testCaseList = new ArrayList<Long>();
				// reportDetail groups runs by test case id. defectDetail groups runs by defect id,
				// so a run with several defects appears under each of them.
				Map<Long, List<TestRunOutputBean>> reportDetail= new HashMap<Long, List<TestRunOutputBean>>();
				Map<Long, List<TestRunOutputBean>> defectDetail= new HashMap<Long, List<TestRunOutputBean>>();
                
				for (TestRunOutputBean testRun : testRuns) {
					// testCaseList keeps the distinct test case ids in the order first seen; its
					// size becomes totalTestCases.
					if (!testCaseList.contains(testRun.getTestCaseId())) {
						testCaseList.add(testRun.getTestCaseId());
						reportDetail.put(testRun.getTestCaseId(), new ArrayList<TestRunOutputBean>());
					}
					reportDetail.get(testRun.getTestCaseId()).add(testRun);
					
					// Each run adds one to totalRuns and one to the counter for its status.
					// PASSED, FAILED, BLOCKED and NOT_APPLICABLE also add one to
					// executedTestCases, and NOT_TESTED adds one to notExecutedTestCases; these
					// count runs, not distinct test cases. For example, runs TC1 PASSED, TC1
					// FAILED and TC2 NOT_TESTED give totalRuns 3, executedTestCases 2,
					// notExecutedTestCases 1 and totalTestCases 2. A status matching none of the
					// five counts only in totalRuns.
					reqStatBean.setTotalRuns(reqStatBean.getTotalRuns() + 1);
					
					if (testRun.getStatus().equals(TestRunStatusEnum.PASSED.getName())) {
						reqStatBean.setPassedRuns(reqStatBean.getPassedRuns() + 1);
						reqStatBean.setExecutedTestCases(reqStatBean.getExecutedTestCases() + 1);
					}
					if (testRun.getStatus().equals(TestRunStatusEnum.FAILED.getName())) {
						reqStatBean.setFailedRuns(reqStatBean.getFailedRuns() + 1);
						reqStatBean.setExecutedTestCases(reqStatBean.getExecutedTestCases() + 1);
					}
					if (testRun.getStatus().equals(TestRunStatusEnum.BLOCKED.getName())) {
						
						reqStatBean.setBlockedRuns(reqStatBean.getBlockedRuns() + 1);
						reqStatBean.setExecutedTestCases(reqStatBean.getExecutedTestCases() + 1);
					}
					if (testRun.getStatus().equals(TestRunStatusEnum.NOT_TESTED.getName())) {
						
						reqStatBean.setNotTestedRuns(reqStatBean.getNotTestedRuns() + 1);
						reqStatBean.setNotExecutedTestCases(reqStatBean.getNotExecutedTestCases() + 1);
						
					}
					if (testRun.getStatus().equals(TestRunStatusEnum.NOT_APPLICABLE.getName())) {
						
						reqStatBean.setNaRuns(reqStatBean.getNaRuns() + 1);
						reqStatBean.setExecutedTestCases(reqStatBean.getExecutedTestCases() + 1);
					}
					
					List<Issue> defects = testRun.getDefects();
					
					for(Issue defect:defects){
						
						// defectsList is a set, so each defect appears in it once. defectsCount
						// and the resolved and unresolved counters grow once per run that links
						// the defect: one defect on two runs gives a defectsList of size 1 and a
						// defectsCount of 2.
						defectsList.add(defect);
						if(defectDetail.get(defect.getId()) == null){
							defectDetail.put(defect.getId(), new ArrayList<TestRunOutputBean>());
						}

						defectDetail.get(defect.getId()).add(testRun);
						
						reqStatBean.setDefectsCount(reqStatBean.getDefectsCount() + 1);
						
						// A defect with no resolution set counts as unresolved; any resolution
						// counts as resolved.
						if(defect.getResolution() == null)
							reqStatBean.setUnresolvedDefects(reqStatBean.getUnresolvedDefects() + 1);
						else
							reqStatBean.setResolvedDefects(reqStatBean.getResolvedDefects() + 1);
					}
				}
				
				reqStatBean.setDefectsList(defectsList);
				reqStatBean.setDefectsDetail(defectDetail);
				reqStatBean.setTotalTestCases(testCaseList.size());
				reqStatBean.setDetailedData(reportDetail);
				log.debug("reqStatBean req : "+requirement);
				log.debug("reqStatBean exe : "+reqStatBean.getExecutedTestCases());
				log.debug("reqStatBean notexe : "+reqStatBean.getNotExecutedTestCases());
				statisticsBeanMap.put(requirement, reqStatBean);
			}
		}
		log.debug("statisticsBeanMap: "+statisticsBeanMap);
		return statisticsBeanMap;
	}
	
	/**
	 * Renders the on-screen report HTML from the statistics map that getStatisticsBean builds.
	 */
	public abstract String getReportView(Map<Long,ReqBasedReportStatisticsBean> reportStatistics,ReqBasedReportResultBean reportResultBean);
		
    
	/**
	 * Used in export report
	 */
	public abstract String getExportView(Map<Long, ReqBasedReportStatisticsBean> reportStatistics, ReqBasedReportResultBean inputBean);
	
	/**
	 * Used in email report
	 */
	public abstract String getEmailView(Map<Long, ReqBasedReportStatisticsBean> reportStatistics, ReqBasedReportResultBean inputBean);

	/**
	 * Returns the base file name the handler gives its exported report.
	 */
	public abstract String getExportFileName();
	
	/**
	 * Loads the issue by id through Jira's IssueManager. Subclasses put the handler into the
	 * Velocity params as "this", so templates can reach this method.
	 */
	public Issue getIssue(Long issueId) {
		if(StringUtils.isNotBlank(issueId+""))
			return ComponentAccessor.getIssueManager().getIssueObject(issueId);
		else
			return null;
	}

	/**
	 * Strips the surrounding brackets of a list's string form.
	 */
	public String getDefectKeys(String rawKeys) {
		// Drops the first and last character, turning a list's toString such as "[3, 0, 5]" into
		// "3, 0, 5" for chart data. "[]" yields an empty string, and so does null or blank input.
		if(rawKeys!=null && rawKeys.trim().length()>0){
			return rawKeys.substring(1,rawKeys.length()-1);
		}
		return "";
	}
}
