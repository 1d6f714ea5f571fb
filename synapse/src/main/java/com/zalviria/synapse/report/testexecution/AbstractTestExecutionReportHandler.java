/*
 * Builds execution report statistics from test runs, for report handlers that supply their own
 * views and export file name. getTestRunsForReport picks runs by cycle, by plan or by execution
 * date range. getStatisticsBean then folds them into six keyed maps of
 * TestExecBasedReportStatisticsBean: per tester, per cycle, and per execution date. The per-date
 * maps are filled by two private helpers that read each run's status history and defects. Tester
 * names are turned into display names through the Jira UserManager, falling back to the raw user
 * name.
 */
package com.zalviria.synapse.report.testexecution;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.bean.TestCycleOutputBean;
import com.zalviria.synapse.bean.TestRunHistoryOutputBean;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.enums.TestRunStatusEnum;
import com.zalviria.synapse.service.TestCycleService;
import com.zalviria.synapse.service.TestRunService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public abstract class AbstractTestExecutionReportHandler {
	
	private TestRunService runService;
	private TestCycleService cycleService;
	private static final Logger log = Logger.getLogger(AbstractTestExecutionReportHandler.class);
	/**
	 * Compares MM/dd/yyyy strings as yyyy followed by MM/dd, so lexical order matches calendar
	 * order: 03/02/2024 becomes "202403/02" and 12/31/2023 becomes "202312/31", putting 2023
	 * first. Any key shorter than six characters makes substring(6) throw.
	 */
	private static final Comparator<String> EXEC_DATE_ORDER = new Comparator<String>() {
		public int compare(String a, String b) {
			return (a.substring(6) + a.substring(0, 5)).compareTo(b.substring(6) + b.substring(0, 5));
		}
	};
	/**
	 * Only used for the localised unassigned-tester label in getStatisticsBean; the per-date
	 * helpers write the literal "Unassigned" instead.
	 */
	private I18nHelper i18nHelper;
	
	/*  Report View vm path for different report  */
	protected static final String tcExecVsTesterReportView = "/templates/web/action/report/testexecution/based/testexec-vs-tester.vm";
	protected static final String tcExecVsTestCycleReportView = "/templates/web/action/report/testexecution/based/testexec-vs-testcycle.vm";
	protected static final String testerVsDefectReportView = "/templates/web/action/report/testexecution/based/tester-vs-defect.vm";
	protected static final String testCycleVsDefectReportView = "/templates/web/action/report/testexecution/based/testcycle-vs-defect.vm";
	protected static final String execDateVsTesterExecRuns = "/templates/web/action/report/testexecution/based/execdate-vs-tester-execruns.vm";
	protected static final String execDateVsTesterRaisedDefects = "/templates/web/action/report/testexecution/based/execdate-vs-tester-raiseddefects.vm";
	
	/*  Export View vm path for test case execution report   */
	protected static final String tcExecVsTesterReportExportView = "/templates/web/action/report/testexecution/based/testexec-vs-tester-export.vm";
	protected static final String tcExecVsTestCycleReportExportView = "/templates/web/action/report/testexecution/based/testexec-vs-testcycle-export.vm";
	protected static final String testerVsDefectReportExportView = "/templates/web/action/report/testexecution/based/tester-vs-defect-export.vm";
	protected static final String testCycleVsDefectReportExportView = "/templates/web/action/report/testexecution/based/testcycle-vs-defect-export.vm";
	protected static final String execDateVsTesterExecRunsExportView = "/templates/web/action/report/testexecution/based/execdate-vs-tester-execruns-export.vm";
	protected static final String execDateVsTesterRaisedDefectsExportView = "/templates/web/action/report/testexecution/based/execdate-vs-tester-raiseddefects-export.vm";
	
	
	
	public AbstractTestExecutionReportHandler(TestRunService runService,
			TestCycleService cycleService, I18nHelper i18nHelper) {
		super();
		this.runService = runService;
		this.cycleService = cycleService;
		this.i18nHelper = i18nHelper;
		
	}
	
	/**
	 * Plan plus cycle selects runs of that cycle, optionally for one tester; plan alone selects
	 * runs of the plan; with no plan the date range and tester are passed straight to the service.
	 * The cycle id is only used when a plan id is also set.
	 */
	public List<TestRunOutputBean> getTestRunsForReport(TestExecutionReportInputBean reportInputBean) throws InvalidDataException {
		Map<String, TestExecBasedReportStatisticsBean> tcVsTesterMap = new HashMap<String, TestExecBasedReportStatisticsBean>();
		List<TestRunOutputBean> testruns = null;
		
		if((reportInputBean.getTpId() != null) && (reportInputBean.getCycleId() != null)){
			if(StringUtils.isNotBlank(reportInputBean.getTester())){
				testruns = runService.getTestRunsOfCycle(reportInputBean.getCycleId(), reportInputBean.getTester());
			} else {
				// When the cycle is not found, or is Draft or Aborted, testruns stays null and the
				// method returns null rather than an empty list.
				TestCycleOutputBean cycleOutputBean=cycleService.getCycle(reportInputBean.getCycleId());
				// runs of draft or aborted cycles are left out of the report
				if(cycleOutputBean != null && !"Draft".equals(cycleOutputBean.getStatus()) && !"Aborted".equals(cycleOutputBean.getStatus()) ){
					testruns = runService.getTestRuns(reportInputBean.getCycleId());
				}
			}
			log.debug("testruns : cycle id.. for cycle id : "+reportInputBean.getCycleId()+" are :"+testruns);
		}else if (reportInputBean.getTpId() != null){
				if(StringUtils.isNotBlank(reportInputBean.getTester())){
					testruns = runService.getTestRuns(reportInputBean.getTpId(), reportInputBean.getTester());
					
				} else {
					testruns = runService.getTestRunsForReport(reportInputBean.getTpId());
				}
				log.debug("testruns : cycle id.. for plan id : "+reportInputBean.getTpId()+" are :"+testruns);
		} else {
			testruns = runService.getTestRuns(reportInputBean.getExecutionStartDate(),reportInputBean.getExecutionEndDate(),reportInputBean.getTester());
			
			log.debug("testruns : cycle id.. for date range : "+reportInputBean.getExecutionStartDate()+" and "+reportInputBean.getExecutionEndDate()+" are :"+testruns);
		}
		return testruns;		
	}

	/**
	 * Each run is counted into per-tester and per-cycle beans, and, when it has an execution date,
	 * into per-date defect and per-date executed-run beans. The outer map is a LinkedHashMap, so
	 * the six entries come back in the order they are put at the end.
	 */
	public Map<String, Map<String, TestExecBasedReportStatisticsBean>> getStatisticsBean(
			List<TestRunOutputBean> testRuns) {
		Map<String, Map<String, TestExecBasedReportStatisticsBean>> statMap = new LinkedHashMap<String, Map<String, TestExecBasedReportStatisticsBean>>();
		Map<String, TestExecBasedReportStatisticsBean> testExecVsTesterStat = new LinkedHashMap<String, TestExecBasedReportStatisticsBean>();
		Map<String, TestExecBasedReportStatisticsBean> testerVsDefectStat = new LinkedHashMap<String, TestExecBasedReportStatisticsBean>();
		Map<String, TestExecBasedReportStatisticsBean> testCycleVsDefectStat = new LinkedHashMap<String, TestExecBasedReportStatisticsBean>();
		Map<String, TestExecBasedReportStatisticsBean> testExecVsTestCycleStat = new LinkedHashMap<String, TestExecBasedReportStatisticsBean>();
		// Keys are MM/dd/yyyy strings ordered by date, newest first, so 03/02/2024 comes before
		// 03/01/2024.
		Map<String, TestExecBasedReportStatisticsBean> execDateVsTesterStat = new TreeMap<String, TestExecBasedReportStatisticsBean>(EXEC_DATE_ORDER).descendingMap();
		Map<String, TestExecBasedReportStatisticsBean> execDateVsDefectStat = new TreeMap<String, TestExecBasedReportStatisticsBean>(EXEC_DATE_ORDER).descendingMap();

		// An empty testRuns list yields six empty maps under their keys.
		Map<String, Boolean> countMaintainer = new HashMap<String, Boolean>();
		Set<String> testersWithDefect = new HashSet<String>();
		for(TestRunOutputBean runBean : testRuns){
			String testerName = null;
			// A blank tester goes under the localised unassigned label; otherwise the Jira display
			// name is used, or the raw user name when no user is found, so two accounts with the
			// same display name share one bucket.
			if(StringUtils.isBlank(runBean.getTesterName())){
				testerName = i18nHelper.getText("synapse.common.label.unassigned");
			}else{
				UserManager userManager = ComponentAccessor.getComponent(UserManager.class);
                ApplicationUser user = userManager.getUserByName(runBean.getTesterName());
                testerName = user != null ? user.getDisplayName() : runBean.getTesterName();
                log.debug("testerName : "+testerName);
			}
			// The same bean object goes into both tester maps, so both report keys show identical
			// statistics; the cycle pair below works the same way.
			TestExecBasedReportStatisticsBean testerstatisticsBean = testExecVsTesterStat.get(testerName);
			// A null cycle is passed here, so this bean's cycle detail map collects its runs under
			// a null key.
			testerstatisticsBean = getTestExecutionBasedStatistics(runBean, testerstatisticsBean, testerName, null);
			testExecVsTesterStat.put(testerName, testerstatisticsBean);
			testerVsDefectStat.put(testerName, testerstatisticsBean);
			
			TestExecBasedReportStatisticsBean testCyclestatisticsBean = testCycleVsDefectStat.get(runBean.getCycle().getID().toString());
			testCyclestatisticsBean = getTestExecutionBasedStatistics(runBean, testCyclestatisticsBean, null ,runBean.getCycle().getID().toString());
			testCycleVsDefectStat.put(runBean.getCycle().getID().toString(), testCyclestatisticsBean);
			testExecVsTestCycleStat.put(runBean.getCycle().getID().toString(), testCyclestatisticsBean);
			log.debug("run id : "+runBean.getCycle().getID());
			// Runs with no execution date are left out of both per-date maps but still count in
			// the tester and cycle maps.
			if(runBean.getExecutionOn() != null){
				SimpleDateFormat simpleDateFormat=new SimpleDateFormat("MM/dd/yyyy");
        		String executedDate = simpleDateFormat.format(runBean.getExecutionOn().getTime());
				TestExecBasedReportStatisticsBean execDatestatisticsBean = execDateVsDefectStat.get(executedDate);
				execDatestatisticsBean = getStatisticsBasedOnExecutionDate(runBean, execDatestatisticsBean, executedDate);
				execDateVsDefectStat.put(executedDate, execDatestatisticsBean);
				// The helper mutates and returns the same map, so the reassignment keeps the
				// descending date order.
				execDateVsTesterStat = getRunStatisticsBasedOnExecutionDate(runBean, execDateVsTesterStat);
				
			}
		}
		log.debug("execDateVsTesterStat : "+execDateVsTesterStat);
		statMap.put("TestCaseExecutionVsTesterReport", testExecVsTesterStat);
		statMap.put("TesterVsDefectReport", testerVsDefectStat);
		statMap.put("TestCycleVsDefect", testCycleVsDefectStat);
		statMap.put("TestExecutionVsTestCycle", testExecVsTestCycleStat);
		statMap.put("ExecutedDateVsTesterExecRuns", execDateVsTesterStat);
		statMap.put("ExecutedDateVsDefect", execDateVsDefectStat);
		return statMap;
	}

	/**
	 * Counts executed runs per date and per tester from the run's own status history, not from its
	 * current status, so one run can add to several dates and testers.
	 */
	private Map<String, TestExecBasedReportStatisticsBean> getRunStatisticsBasedOnExecutionDate(TestRunOutputBean runBean,
			Map<String, TestExecBasedReportStatisticsBean> execDateVsTesterStat) {
		log.debug("execDateVsTesterStat : "+execDateVsTesterStat);

		TestExecBasedReportStatisticsBean basedReportStatisticsBean;
		java.util.Collection<TestRunHistoryOutputBean> history = runBean.getTestRunHistory();
		log.debug("history : "+history);
		if(history != null){
			Iterator<TestRunHistoryOutputBean> iter = history.iterator();
			Integer runsCount;
			List<TestRunWrapperBean> runsDetail;
    		int count  = 0;
    		// Local to this call, so the one-per-day limit applies to a single run; different runs
    		// on the same date each count. Example: history Failed on 03/01, Passed on 03/01,
    		// Passed on 03/02 gives one count on 03/01 (the Failed entry, first in iteration
    		// order) and one on 03/02.
    		List<String> latestExecOnThatDay = new ArrayList<String>();
    		while(iter.hasNext()){
    			TestRunHistoryOutputBean historyBean = iter.next();
    			log.debug("historyBean.getActivityType() : "+historyBean.getActivityType());
    			SimpleDateFormat simpleDateFormat=new SimpleDateFormat("MM/dd/yyyy");
        		String executedDate = simpleDateFormat.format(historyBean.getExecutionTime().getTime());
        		log.debug("&&&&&&executedDate : "+executedDate);
        		// Only history entries of type Status are considered; a date bucket is still
        		// created for a Status entry whose status is not one of the four counted below.
        		if(historyBean.getActivityType().equals("Status")){
        			if(execDateVsTesterStat.get(executedDate) == null){
        				TestExecBasedReportStatisticsBean basedReportStatisticsBeanTmp = new TestExecBasedReportStatisticsBean();
        				basedReportStatisticsBeanTmp.setTesterExecutedRuns(new HashMap<String, Integer>());
        				basedReportStatisticsBeanTmp.setTesterExecutedRunsDetail(new HashMap<String, List<TestRunWrapperBean>>());
        				execDateVsTesterStat.put(executedDate, basedReportStatisticsBeanTmp);
        			}
        			basedReportStatisticsBean = execDateVsTesterStat.get(executedDate);
        			
					String testerName = "";
					log.debug("&&&&&&historyBean.getExecutorName() : "+historyBean.getExecutorName());
					if(StringUtils.isBlank(historyBean.getExecutorName())){
						testerName = "Unassigned";
					}else{
						UserManager userManager = ComponentAccessor.getComponent(UserManager.class);
		                ApplicationUser user = userManager.getUserByName(historyBean.getExecutorName());
		                testerName = user != null ? user.getDisplayName() : historyBean.getExecutorName();
		                log.debug("&&&&&&testerName : "+testerName);
					}
					runsCount = basedReportStatisticsBean.getTesterExecutedRuns().get(testerName);
					runsDetail = basedReportStatisticsBean.getTesterExecutedRunsDetail().get(testerName);
					log.debug("runsCount : "+runsCount);
					// only the first executed status of a run per day is counted
					if((TestRunStatusEnum.PASSED.getName().equals(historyBean.getActivity())|| TestRunStatusEnum.FAILED.getName().equals(historyBean.getActivity()) 
							|| TestRunStatusEnum.BLOCKED.getName().equals(historyBean.getActivity()) || TestRunStatusEnum.NOT_APPLICABLE.getName().equals(historyBean.getActivity())) && !latestExecOnThatDay.contains(executedDate)){
						
						if(runsCount == null){
							runsCount = 1;
						}else {
							runsCount++;
						}
						if(runsDetail == null){
							runsDetail = new ArrayList<TestRunWrapperBean>();
						}
						TestRunWrapperBean runWrapperBean = new TestRunWrapperBean();
						runWrapperBean.setRunId(runBean.getID()+"");
						runWrapperBean.setRunStatus(historyBean.getActivity());
						// A tpId of -1 marks a cycle with no plan, and the test plan stays unset
						// on the wrapper.
						if(runBean.getCycle().getTpId() != -1){
							runWrapperBean.setTestPlan(ComponentAccessor.getIssueManager().getIssueObject(runBean.getCycle().getTpId()));
						}
						runWrapperBean.setTestCycle(runBean.getCycle());
						runWrapperBean.setExecutedBy(testerName);
						runsDetail.add(runWrapperBean);
						log.debug("&&&&&&runsCount : "+runsCount);
						log.debug("&&&&&&runsDetail : "+runsDetail);
						latestExecOnThatDay.add(executedDate);
						basedReportStatisticsBean.getTesterExecutedRuns().put(testerName,runsCount);
						basedReportStatisticsBean.getTesterExecutedRunsDetail().put(testerName,runsDetail);
					}
					log.debug("&&&&&&execDateVsTesterStat : "+execDateVsTesterStat);
					execDateVsTesterStat.put(executedDate, basedReportStatisticsBean);
					
        		}
    		}
		}
		
		return execDateVsTesterStat;
	}

	/**
	 * Counts, for one run and one execution date, the run's defects that the executing tester
	 * reported on that same calendar day. The bean for the date accumulates across runs and is
	 * created on first use.
	 */
	private TestExecBasedReportStatisticsBean getStatisticsBasedOnExecutionDate(
			TestRunOutputBean runBean, TestExecBasedReportStatisticsBean execDatestatisticsBean, String executedDate) {
		log.debug("execDatestatisticsBean : "+execDatestatisticsBean);
		if(execDatestatisticsBean == null){
			execDatestatisticsBean = new TestExecBasedReportStatisticsBean();
		}
		
		log.debug("runBean.getBugs() : "+runBean.getBugs());
		if(runBean.getBugs() != null){
			Map<String, Integer> testerDefects = execDatestatisticsBean.getTesterRaisedDefects();
			Map<String, Set<Issue>> testerDefectsDetail = execDatestatisticsBean.getTesterRaisedDefectsDetail();
			// Both maps are created together when the count map is missing, on the assumption that
			// the detail map is missing too.
			if(testerDefects == null){
				testerDefects = new HashMap<String, Integer>();
				testerDefectsDetail = new HashMap<String, Set<Issue>>();
			}
			String testerName = "";
			log.debug("&&&&&&runBean.getExecutedByFromRun() : "+runBean.getExecutedByFromRun());
			// The tester comes from the run's executed-by value, not the assigned tester used for
			// the tester reports.
			if(StringUtils.isBlank(runBean.getExecutedByFromRun())){
				testerName = "Unassigned";
			}else{
				UserManager userManager = ComponentAccessor.getComponent(UserManager.class);
                ApplicationUser user = userManager.getUserByName(runBean.getExecutedByFromRun());
                testerName = user != null ? user.getDisplayName() : runBean.getExecutedByFromRun();
                log.debug("&&&&&&testerName : "+testerName);
			}
			
			Integer testerRaisedDefects = testerDefects.get(testerName);
			
			Set<Issue> testerRaisedDefectsDetail = testerDefectsDetail.get(testerName);
			for(Issue defectIssue : runBean.getDefects()){
				SimpleDateFormat simpleDateFormat=new SimpleDateFormat("MM/dd/yyyy");
        		String defectCreatedDate = simpleDateFormat.format(defectIssue.getCreated().getTime());
        		
				// The match compares the reporter's display name with the resolved tester name and
				// the defect's creation date with the execution date as formatted strings, so a
				// defect filed the next day is not counted.
				if(defectIssue.getReporter() != null && defectIssue.getReporter().getDisplayName().equals(testerName) && defectCreatedDate.equals(executedDate)){
					if(testerRaisedDefects == null){
						testerRaisedDefects = 1;
					}else {
						testerRaisedDefects++;
					}
					if(testerRaisedDefectsDetail == null){
						testerRaisedDefectsDetail = new HashSet<Issue>();
					}
					testerRaisedDefectsDetail.add(defectIssue);
					log.debug("testerRaisedDefects : "+testerRaisedDefects);
				}
			}
			// The tester key is written even when nothing matched, leaving a null count and a null
			// detail set for that tester on that date.
			testerDefects.put(testerName, testerRaisedDefects);
			testerDefectsDetail.put(testerName, testerRaisedDefectsDetail);
			log.debug("executedDate in abstract: "+executedDate);
			log.debug("testerDefects in abstract: "+testerDefects);
			execDatestatisticsBean.setTesterRaisedDefects(testerDefects);
			execDatestatisticsBean.setTesterRaisedDefectsDetail(testerDefectsDetail);
		}
		
		return execDatestatisticsBean;
	}

	/**
	 * Called with either a tester name or a cycle id and null for the other; the run is appended
	 * to both detail lists, one of them under the null key. It then adds the run id to one status
	 * bucket and tallies new defects by priority.
	 */
	private TestExecBasedReportStatisticsBean getTestExecutionBasedStatistics(
			TestRunOutputBean runBean,
			TestExecBasedReportStatisticsBean testerstatisticsBean, String testerName, String testCycle) {
		if(testerstatisticsBean == null){
			testerstatisticsBean = new TestExecBasedReportStatisticsBean();
		}
		if(testerstatisticsBean.getTestCycleDetailReport() == null){
			testerstatisticsBean.setTestCycleDetailReport(new HashMap<String, List<TestRunOutputBean>>());
		}
		if(testerstatisticsBean.getTesterDetailReport() == null){
			testerstatisticsBean.setTesterDetailReport(new HashMap<String, List<TestRunOutputBean>>());
		}
		if(testerstatisticsBean.getTestCycleDetailReport().get(testCycle) == null){
			testerstatisticsBean.getTestCycleDetailReport().put(testCycle, new ArrayList<TestRunOutputBean>());
		}
		if(testerstatisticsBean.getTesterDetailReport().get(testerName) == null){
			testerstatisticsBean.getTesterDetailReport().put(testerName, new ArrayList<TestRunOutputBean>());
		}
		
		testerstatisticsBean.getTestCycleDetailReport().get(testCycle).add(runBean);
		testerstatisticsBean.getTesterDetailReport().get(testerName).add(runBean);
	
		// Status matching ignores case; any status other than the four named goes to the
		// not-applicable bucket.
		if(runBean.getStatus().equalsIgnoreCase("passed")){
			testerstatisticsBean.getPassedTcs().add(runBean.getID());
		} else if(runBean.getStatus().equalsIgnoreCase("failed")){
			testerstatisticsBean.getFailedTcs().add(runBean.getID());
		} else if(runBean.getStatus().equalsIgnoreCase("blocked")){
			testerstatisticsBean.getBlockedTcs().add(runBean.getID());
		} else if(runBean.getStatus().equalsIgnoreCase("not tested")){
			testerstatisticsBean.getNotTestedTcs().add(runBean.getID());
		}else{
			testerstatisticsBean.getNotApplicableTcs().add(runBean.getID());
		} 
		if(runBean.getBugs() != null){
			Map<String, Integer> testerdefectsPriorties = testerstatisticsBean.getDefectPriorities();
			Integer testerdefectCount;
			for(Issue defectIssue : runBean.getDefects()){
				// Defects are deduplicated by issue key within this bean, so a defect linked to
				// two runs of the same tester counts once; defects with no priority are kept in
				// bugs but not in the priority counts.
				if(!testerstatisticsBean.getBugs().contains(defectIssue.getKey())){
					testerstatisticsBean.getBugs().add(defectIssue.getKey());
					if(defectIssue.getPriority() != null){
						testerdefectCount = testerdefectsPriorties.get(defectIssue.getPriority().getName());
						if(testerdefectCount == null){
							testerdefectCount = 1;
						}else {
							testerdefectCount++;
						}
						testerdefectsPriorties.put(defectIssue.getPriority().getName(), testerdefectCount);
					}
				}
			}
			testerstatisticsBean.setDefectPriorities(testerdefectsPriorties);
		}
		return testerstatisticsBean;
	}
	
	public Issue getIssue(Long issueId){
		// String concatenation turns a null id into "null", so this check passes for every
		// argument and the lookup always runs.
		if(StringUtils.isNotBlank(issueId+"")){
			return ComponentAccessor.getIssueManager().getIssueObject(issueId);
		}
		return null;
	}
	
	public Issue getIssue(String issueKey){
		if(StringUtils.isNotBlank(issueKey)){
			return ComponentAccessor.getIssueManager().getIssueObject(issueKey);
		}
		return null;
	}
	
	/**
	 * Drops the first and last character, so "[ABC-1, ABC-2]" becomes "ABC-1, ABC-2". Null or
	 * whitespace-only input gives an empty string, and a one-character string makes substring
	 * throw.
	 */
	public String getDefectKeys(String rawKeys){
		if(rawKeys != null && rawKeys.trim().length() > 0){
			 return rawKeys.substring(1, rawKeys.length() - 1);
		 }
		 return "";
	}
	
	/**
	 * Returns the map's keys in natural, case-sensitive string order, or null when the map is
	 * null.
	 */
	public Set<String> getOrderedTesters(Map<String, TestExecBasedReportStatisticsBean> statistics){
		if(statistics != null){
			return new TreeSet<String>(statistics.keySet());
		}
		return null;
	}
	/**
	 * Subclasses supply the export file name and choose the view, export and email templates,
	 * receiving the full statistics map from getStatisticsBean.
	 */
	public abstract String getExportFileName();
	
	public abstract String getReportView(Map<String, Map<String, TestExecBasedReportStatisticsBean>> statistics, TestExecutionReportInputBean reportInputBean);
	
	public abstract String getExportView(Map<String, Map<String, TestExecBasedReportStatisticsBean>> statistics, TestExecutionReportInputBean reportInputBean);

	public abstract String getEmailView(Map<String, Map<String, TestExecBasedReportStatisticsBean>> statistics, TestExecutionReportInputBean reportInputBean);

}
