/*
 * Jira web action that computes, for one requirement, how its test cases are covered by test plans
 * and test runs, and hands the results to a Velocity view. The caller sets reqId, and tpId where
 * needed, through the setters before invoking one of the do methods. Each do method reads those
 * ids, queries the injected services, and writes its results into the shared velocityParams map,
 * which the view reads through getVelocityParams. Result keys differ per method, so the view for
 * each method must read the keys that method writes.
 */
package com.zalviria.synapse.web.action;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.zalviria.synapse.bean.RequirementStatBean;
import com.zalviria.synapse.bean.RequirementTestPlanStatBean;
import com.zalviria.synapse.bean.TestPlanMemberOutputBean;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.service.RequirementService;
import com.zalviria.synapse.service.RequirementStatisticsService;
import com.zalviria.synapse.service.TestPlanMemberService;
import com.zalviria.synapse.service.TestRunService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class RequirementCoverageAction extends JiraWebActionSupport {
	
	private static final long serialVersionUID = -3904819577884293111L;
	
	private Long tpId;
	private Long reqId;
	private final TestPlanMemberService tpMemberService;
	private final RequirementService requirementService;
	private final RequirementStatisticsService requirementStatisticsService;
	private final IssueManager issueManager;
	private final TestRunService testRunService;
	
	
	/**
	 * Shared by all do methods. Keys written are coveredTestCases, unCoveredTestCases, tcRunMap,
	 * testCaseTestPlansMap and testPlanBeans.
	 */
	private Map<String, Object> velocityParams = new HashMap<String, Object>();
	
	private static final Logger log = Logger.getLogger(RequirementCoverageAction.class ) ;
	
	
	public RequirementCoverageAction(final TestPlanMemberService tpMemberService,
																  final RequirementService requirementService,
																  final TestRunService testRunService,
																  final RequirementStatisticsService requirementStatisticsService,
																  final IssueManager issueManager){
		this.tpMemberService = tpMemberService;
		this.requirementService = requirementService;
		this.testRunService = testRunService;
		this.requirementStatisticsService = requirementStatisticsService;
		this.issueManager = issueManager;
	}
	
	/**
	 * Collects the test case of each member of plan tpId, then partitions the requirement's
	 * transitive test cases by membership in that list. For example, linked {A,B,C} and plan
	 * members {A,C,D} give covered [A,C] and uncovered [B]. D is dropped because only linked cases
	 * are iterated.
	 */
	public String doShowCoverageDetail() throws Exception{
		log.debug("Executing action to get plan coverage details");
		List<TestPlanMemberOutputBean> tpMembers = this.tpMemberService.getTestPlanMembers(tpId);
		List<Issue> tcIssues = new ArrayList<Issue>();
		if(tpMembers != null && tpMembers.size() > 0){
			for(TestPlanMemberOutputBean tpMember : tpMembers){
				tcIssues.add(tpMember.getTestCase());
			}
		}
		log.debug("Test Plan members are :"+tcIssues);
		Set<Issue> linkedTcs = this.requirementService.getAllTransitiveTestCases(reqId);
		log.debug("Linked Testcases :"+linkedTcs);
		List<Issue> coveredTestCases = new ArrayList<Issue>();
		List<Issue> unCoveredTestCases = new ArrayList<Issue>();
		for(Issue linkedTc : linkedTcs){
			// Membership uses Issue equality and a linear scan of the member list.
			if(tcIssues.contains(linkedTc)){
				coveredTestCases.add(linkedTc);
			}else{
				unCoveredTestCases.add(linkedTc);
			}
		}
		
		velocityParams.put("coveredTestCases", coveredTestCases);
		velocityParams.put("unCoveredTestCases", unCoveredTestCases);
		return "success";
	}
	
	public String doShowExecutionCoverageDetail() throws Exception{
		log.debug("Executing action to get execution coverage details");
		// Resolves the plan issue first because this member lookup takes an Issue, unlike the
		// id-based lookup in doShowCoverageDetail.
		Issue testPlan =  this.issueManager.getIssueObject(tpId);
		List<TestPlanMemberOutputBean> testPlanMembers = this.tpMemberService.getTestPlanMembers(testPlan);
		List<Issue> coveredTestCases = requirementService.getCoveredTestCases(reqId, testPlanMembers);
		// A LinkedHashMap keeps the order of coveredTestCases for the view.
		Map<Issue, List<TestRunOutputBean>> tcRunMap = new LinkedHashMap<Issue, List<TestRunOutputBean>>();
		for(Issue tc : coveredTestCases){
			// Fetches the runs of this test case within plan tpId, with aborted cycles removed.
			List<TestRunOutputBean> testRuns = this.filterAbortedRuns(this.testRunService.getTestRuns(tpId, tc.getId()));
			tcRunMap.put(tc, testRuns);
		}
		velocityParams.put("tcRunMap", tcRunMap);
		return "success";
	}
	
	/**
	 * Groups test plans by test case from the requirement's statistic beans. For example, beans
	 * (T1,P1), (T1,P2) and (T2,P1) give {T1:[P1,P2], T2:[P1]}. If the requirement is not found,
	 * only an empty map is published. Any exception returns "error".
	 */
	public String doShowTestCaseCoverageDetail(){
		try {	
			Issue requirement = this.issueManager.getIssueObject(reqId);
			Map<Issue,Set<Issue>> testCaseTestPlansMap = new LinkedHashMap<Issue,Set<Issue>>();
			if(requirement != null){
				// Lists every transitive test case, whether or not it appears in a plan.
				List<Issue> associatedTestCases = new ArrayList<Issue>(requirementService.getAllTransitiveTestCases(reqId));
				List<RequirementStatBean> statBeans = requirementStatisticsService.getInvolvedTestPlans(requirement);
				Set<Issue> linkedTestCases = null;
				if(statBeans != null){
					linkedTestCases = new LinkedHashSet<Issue>();
					for(RequirementStatBean statBean : statBeans){
						Set<Issue> testPlans = testCaseTestPlansMap.get(statBean.getTestCase());
						if(testPlans == null){
							testPlans = new LinkedHashSet<Issue>();
						}
						testPlans.add(statBean.getTestPlan());
						// The put is required when a new set was just created; for an existing set
						// it rebinds the same object.
						testCaseTestPlansMap.put(statBean.getTestCase(), testPlans);
						linkedTestCases.add(statBean.getTestCase());
					}
				}
				velocityParams.put("coveredTestCases", associatedTestCases);
			}
			velocityParams.put("testCaseTestPlansMap", testCaseTestPlansMap);
		}catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return "error";
		}catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return "error";
		}
	    return "success";
	}
	
	/**
	 * Builds one statistic bean per plan, keyed by plan key so that repeated beans for a plan
	 * merge. Errors add a user message but still return "success".
	 */
	public String doShowTestPlanCoverageDetail() {
		try{	
				Issue requirement = this.issueManager.getIssueObject(reqId);
				if(requirement != null){
					List<RequirementStatBean> statBeans = requirementStatisticsService.getInvolvedTestPlans(requirement);
					Set<Issue> testCases = requirementService.getAllTransitiveTestCases(requirement.getId());
					int tcTotalCount = 0;
					if(testCases != null){
						// Every plan receives this same total. For example, with 5 transitive
						// cases, beans (P1,T1), (P1,T2) and (P2,null) give P1 covered 2 of 5 and
						// P2 covered 0 of 5.
						tcTotalCount = testCases.size();
					}
					Map<String, RequirementTestPlanStatBean> testPlanMap= new LinkedHashMap<String, RequirementTestPlanStatBean>();
					if(statBeans != null){
						for(RequirementStatBean reqStatBean : statBeans){
							Issue testPlan = reqStatBean.getTestPlan();
							RequirementTestPlanStatBean tpStatBean = testPlanMap.get(testPlan.getKey());
							if(tpStatBean == null){
								tpStatBean = new RequirementTestPlanStatBean();
								tpStatBean.setTestPlan(testPlan);
								tpStatBean.setTotalTestCaseCount(tcTotalCount);
								testPlanMap.put(testPlan.getKey(),tpStatBean);
							}
							if(reqStatBean.getTestCase() != null){
								// Increments once per bean that has a test case, not once per
								// distinct test case.
								tpStatBean.setCoveredTestCaseCount(tpStatBean.getCoveredTestCaseCount()+1);
							}
						}
					}
					velocityParams.put("testPlanBeans", testPlanMap.values());
				}	
		}catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			addErrorMessage(getText("errormessage.unexpected.server.error"));
		}
		return "success";
	}
	
	
	/**
	 * Keeps, in their original order, the runs whose cycle status is not exactly "Aborted". The
	 * literal is on the left, so a null status is kept rather than throwing.
	 */
	public List<TestRunOutputBean> filterAbortedRuns(List<TestRunOutputBean> tRuns){
		List<TestRunOutputBean> filteredRuns = new ArrayList<TestRunOutputBean>();
		for(TestRunOutputBean tRun : tRuns){
			if (!"Aborted".equals(tRun.getCycle().getStatus())){
				filteredRuns.add(tRun);
			}
		}
		return filteredRuns;
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map<String, Object> getVelocityParams() {
		return velocityParams;
	}

	public Long getTpId() {
		return tpId;
	}

	public void setTpId(Long tpId) {
		this.tpId = tpId;
	}

	public Long getReqId() {
		return reqId;
	}

	public void setReqId(Long reqId) {
		this.reqId = reqId;
	}

}
