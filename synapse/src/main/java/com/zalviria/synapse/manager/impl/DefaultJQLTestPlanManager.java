/*
 * Answers JQL-style searches over test cycles, test runs and their bug links by building Active
 * Objects queries and turning the resulting TestRun or TestCycle entities into string ids.
 * getCyclesWithBugs picks one private finder from the bean's main clause and status. Each finder
 * queries TestRun rows, joined to TestCycle or TestRunBug as needed, and emits the owning cycle's
 * test plan id for each matching run or unresolved bug. Resolution checks and issue-key lookups go
 * through JqlIssueSupport, so results depend on Jira issue state at call time. Nothing is kept
 * between calls beyond the two injected services.
 */
package com.zalviria.synapse.manager.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.jql.util.JqlIssueSupport;
import com.zalviria.synapse.ao.TestCycle;
import com.zalviria.synapse.ao.TestRun;
import com.zalviria.synapse.ao.TestRunBug;
import com.zalviria.synapse.ao.TestcaseReqLink;
import com.zalviria.synapse.bean.JQLBugBean;
import com.zalviria.synapse.bean.JQLTestCycleBean;
import com.zalviria.synapse.bean.TestCycleInputBean;
import com.zalviria.synapse.bean.TestCycleOutputBean;
import com.zalviria.synapse.manager.JQLTestPlanManager;
import com.zalviria.synapse.util.PluginUtil;
import com.zalviria.synapse.util.comparator.EntityComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.java.ao.Query;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class DefaultJQLTestPlanManager implements JQLTestPlanManager {

	private static final Logger	log	= Logger.getLogger(DefaultJQLTestPlanManager.class);
	/**
	 * Entity store that every finder reads from; no method here creates, updates or deletes
	 * entities.
	 */
	private final ActiveObjects activeObjects;
	/**
	 * Resolves the Jira issue ids held in runs and bug links to Issue objects, for issue keys and
	 * resolution checks.
	 */
	private final JqlIssueSupport issueSupport;

	/**
	 * Only the two collaborators are stored, so the manager holds no mutable state of its own.
	 */
	public DefaultJQLTestPlanManager(final JqlIssueSupport issueSupport,final ActiveObjects activeObjects) {
		this.activeObjects = activeObjects;
		this.issueSupport = issueSupport;
	}

	/*
	 * JQL Functions, implements for testcycle
	 * 
	 * This function returns test plan ids for given test cycle bean
	 */
	@Override
    public List<String> getCyclesWithBugs(final JQLTestCycleBean jqlTestCycleBean) {
		// to get bugs having any resolution
		List<String> testPlanIds = new ArrayList<String>();
		// A null bean skips every branch and yields the empty list created above.
		if (jqlTestCycleBean != null) {
			// The five blocks are separate ifs, but their mainClause/status conditions exclude
			// each other, so at most one assigns testPlanIds. Any other combination, such as
			// "TestCase" with a null status, returns the empty list.
			if (jqlTestCycleBean.getMainClause().equals("bugs")
					&& jqlTestCycleBean.getStatus() == null) { 
				log.debug("Retrieving all cycles having Bugs");
				
				// A non-null testPlanID narrows the search to those plans. It is placed verbatim
				// after IN, so it must already be a parenthesised list such as (4,9).
				if(jqlTestCycleBean.getTestPlanID()!=null ){
					testPlanIds = getTestPlanOfBugsForTestPlan(jqlTestCycleBean.getTestPlanID());
				}else
				{
				testPlanIds = getTestPlanOfBug();}
			}
			// to get bugs having unresolved resolution
			if (jqlTestCycleBean.getMainClause().equals("bugs")
					&& jqlTestCycleBean.getStatus() != null
					&& jqlTestCycleBean.getStatus().equals("Unresolved")) {
				log.debug("Retrieving all cycles having Bugs with Unresolved status");
				
				// Same split as the block above: the plan-scoped finder when testPlanID is set,
				// the global one otherwise.
				if(jqlTestCycleBean.getTestPlanID()!=null ){
					testPlanIds = getTestPlanOfUnresolvedBugsForTestPlan(jqlTestCycleBean.getTestPlanID());
				}else
				{
				testPlanIds = getTestPlanOfUnresolvedBugs();}
			}
			// to get test cases having test case result as Failed
			if (jqlTestCycleBean.getMainClause().equals("TestCase")
					&& jqlTestCycleBean.getStatus() != null
					&& jqlTestCycleBean.getStatus().equals("Failed")) {
				log.debug("Retrieving all cycles having Test Cases with Failed status");
				
				if(jqlTestCycleBean.getTestPlanID()!=null ){
					testPlanIds = getTestPlanOfFailedTestCasesForTestPlan(jqlTestCycleBean.getTestPlanID());
				}else
				{testPlanIds = getTestPlanOfFailedTestCase();}
			}
			// to get test cases having test case result as Blocked
			if (jqlTestCycleBean.getMainClause().equals("TestCase")
					&& jqlTestCycleBean.getStatus() != null
					&& jqlTestCycleBean.getStatus().equals("Blocked")) {
				log.debug("Retrieving all cycles having Test Cases with Blocked status");
				
				if(jqlTestCycleBean.getTestPlanID()!=null ){
					testPlanIds = getTestPlanOfBlockedTestCasesForTestPlan(jqlTestCycleBean.getTestPlanID());
				}else
				{
					testPlanIds = getTestPlanOfBlockedTestCase();
				}
			}
			
			// to get test cases having test case result as Untested
			if (jqlTestCycleBean.getMainClause().equals("TestCase")
					&& jqlTestCycleBean.getStatus() != null
					&& jqlTestCycleBean.getStatus().equals("Untested")) {
				// The bean value "Untested" maps to runs stored with STATUS 'Not Tested' in the
				// finders below.
				log.debug("Retrieving all cycles having Test Cases with Not Tested status");
				
				if(jqlTestCycleBean.getTestPlanID()!=null ){
					testPlanIds = getTestPlanOfUntestedTestCasesForTestPlan(jqlTestCycleBean.getTestPlanID());
				}else
				{testPlanIds = getTestPlanOfUntestedTestCase();} 
			}
		}
		
		// Plan ids come back in query order and are not de-duplicated, so a plan with three
		// matching runs appears three times.
		return testPlanIds;
	}
	
	/**
	 * 
	 * This function returns the test plan ids which has test case having
	 * Failed status.
	 */
	private List<String> getTestPlanOfFailedTestCase() {
		List<String> testPlans = new ArrayList<String>();
		// Unjoined query on the TestRun table alone, so STATUS and ID are the run's own columns.
		Query query = Query.select()
				.where("STATUS = 'Failed' ")
				.order("ID ASC");
		log.debug("Query executed to retrive the Test plan ids of Failed Test case : "
				+ query.toString());

		TestRun[] runs = activeObjects.find(TestRun.class, query);
		log.debug("Test runs : " + runs);
		
		if (runs != null) {
			// Each failed run contributes its cycle's plan id; for example, failed runs 11 and 12
			// in a cycle of plan 3 yield ["3", "3"].
			for (TestRun run : runs) {
				TestCycle testCycle = run.getTestCycle();
				testPlans.add(Long.toString(testCycle.getTpId()));
			}
		}
		log.debug("Test Plan of Failed Test cases : " + testPlans);
		return testPlans;
	}
/**
 * This function returns the test plan ids, among the given test plan ids, which have Test Cases of Failed status
 * @param testPlanID
 * @return List<String>
 */
	private List<String> getTestPlanOfFailedTestCasesForTestPlan(
			String testPlanID) {
		List<String> testPlans = new ArrayList<String>();
		// The join aliases TestRun as TRUN and TestCycle as CYC so the where clause can filter on
		// both tables. The plan list is concatenated after IN, while the status is a fixed
		// literal.
		Query query = Query.select()
				.join(TestCycle.class, "TEST_CYCLE_ID = CYC.ID")
				.alias(TestCycle.class, "CYC")
				.alias(TestRun.class, "TRUN")
				.where("CYC.TP_ID in "+testPlanID+" and TRUN.STATUS = 'Failed' ")
				.order("CYC.ID ASC");
		log.debug("Query executed to retrive the Test plan ids of Failed Test case (Argument Test Plan): "
				+ query.toString());

		TestRun[] runs = activeObjects.find(TestRun.class, query);
		log.debug("Test runs : " + runs);
		
		if (runs != null) {
			for (TestRun run : runs) {
				TestCycle testCycle = run.getTestCycle();
				testPlans.add(Long.toString(testCycle.getTpId()));
			}
		}
		log.debug("Test Plan of Failed Test cases  : " + testPlans);
		return testPlans;
	}

/**
 * This method returns the test cases of the given status of the argument Test cycle and Test Plan
 * @param testPlanID
 * @param testCycleName
 * @param status
 * @return List<String>
 */
	@Override
	public List<String> getTestCasesOfStatus(final String testPlanID, final String testCycleName,
			final String status) {
		List<String> testCases = new ArrayList<String>();
		Query query = null;
		// A non-blank status adds a TRUN.STATUS filter. A null or blank status takes the else
		// branch, which returns every run of the named cycle in the plan.
		if(StringUtils.isNotBlank(status)){
		// The values are bound as parameters; Long.valueOf throws NumberFormatException unless
		// testPlanID is a plain number.
		query = Query.select()
		.join(TestCycle.class, "TEST_CYCLE_ID = CYC.ID")
		.alias(TestCycle.class, "CYC")
		.alias(TestRun.class, "TRUN")
		.where("CYC.TP_ID = ? and TRUN.STATUS = ? and CYC.NAME = ? ", Long.valueOf(testPlanID),status,testCycleName)
		.order("CYC.ID ASC");
		log.debug("Query executed to retrive the Test cases ids of given status (Argument Test Plan and Test Cycle): "
				+ query.toString());
		}else
		{
		query = Query.select()
		.join(TestCycle.class, "TEST_CYCLE_ID = CYC.ID")
		.alias(TestCycle.class, "CYC")
		.alias(TestRun.class, "TRUN")
		.where("CYC.TP_ID = ? and CYC.NAME = ? ", Long.valueOf(testPlanID),testCycleName)
		.order("CYC.ID ASC");
		log.debug("Query executed to retrive the Test cases ids  (Argument Test Plan and Test Cycle): "
				+ query.toString());
		}
		TestRun[] runs = activeObjects.find(TestRun.class, query);
		log.debug("Test runs : " + runs);
		
		if (runs != null) {
			for (TestRun run : runs) {
				// The lookup runs as the currently logged-in user, and a null result is skipped,
				// so the key list can be shorter than the run list.
				Issue issue = issueSupport.getIssue(run.getTcId(), ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
				if(issue != null)
					testCases.add(issue.getKey());
			}
		}
		log.debug("Test cases  : " + testCases);
		// Returns issue keys, not the numeric test case ids held in the runs.
		return testCases;
	}
/**
 * Returns Test Plan IDs which has Test Case having BLOCKED status
 * @return List<String>
 */
	private List<String> getTestPlanOfBlockedTestCase() {
		List<String> testPlans = new ArrayList<String>();
		// Same shape as the Failed finder; only the status literal differs.
		Query query = Query.select()
				.where("STATUS = 'Blocked' ")
				.order("ID ASC");
		log.debug("Query executed to retrive the Test plan ids which has Blocked Test Case : "
				+ query.toString());

		TestRun[] runs = activeObjects.find(TestRun.class, query);
		log.debug("Test runs : " + runs);
		
		if (runs != null) {
			for (TestRun run : runs) {
				TestCycle testCycle = run.getTestCycle();
				testPlans.add(Long.toString(testCycle.getTpId()));
			}
		}
		log.debug("Test Plan of Blocked Test cases : " + testPlans);
		return testPlans;
	}
	
	/**
	 * This function returns the test plan ids, among the given test plan ids, which have Test Cases of Blocked status
	 * @param testPlanID
	 * @return List<String>
	 */
	private List<String> getTestPlanOfBlockedTestCasesForTestPlan(
			String testPlanID) {
		List<String> testPlans = new ArrayList<String>();
		Query query = Query.select()
				.join(TestCycle.class, "TEST_CYCLE_ID = CYC.ID")
				.alias(TestCycle.class, "CYC")
				.alias(TestRun.class, "TRUN")
				.where("CYC.TP_ID in "+testPlanID+" and TRUN.STATUS = 'Blocked' ")
				.order("CYC.ID ASC");
		log.debug("Query executed to retrive the Test plan ids which has Blocked Test Case (Argument Test Plan) : "
				+ query.toString());

		TestRun[] runs = activeObjects.find(TestRun.class, query);
		log.debug("Test runs : " + runs);
		
		if (runs != null) {
			for (TestRun run : runs) {
				TestCycle testCycle = run.getTestCycle();
				testPlans.add(Long.toString(testCycle.getTpId()));
			}
		}
		log.debug("Test Plan of Blocked Test cases   : " + testPlans);
		return testPlans;
	}
	
	/**
	 * This function returns test plan ids which has Test case having Untested status
	 * @return List<String>
	 */
	private List<String> getTestPlanOfUntestedTestCase() {
		List<String> testPlans = new ArrayList<String>();
		// The stored status text is 'Not Tested', which the JQL value "Untested" maps to.
		Query query = Query.select()
				.where("STATUS = 'Not Tested' ")
				.order("ID ASC");
		log.debug("Query executed to retrive the Test plan ids which has Untested Test Case : "
				+ query.toString());

		TestRun[] runs = activeObjects.find(TestRun.class, query);
		log.debug("Test runs : " + runs);
		
		if (runs != null) {
			for (TestRun run : runs) {
				TestCycle testCycle = run.getTestCycle();
				testPlans.add(Long.toString(testCycle.getTpId()));
			}
		}
		log.debug("Test Plan of Not tested Test cases   : " + testPlans);
		return testPlans;
	}
	
	/**
	 * This function returns test plan ids which has Test case having Untested status for given test plan ids
	 * @param testPlanID
	 * @return List<String>
	 */
	private List<String> getTestPlanOfUntestedTestCasesForTestPlan(
			String testPlanID) {
		List<String> testPlans = new ArrayList<String>();
		Query query = Query.select()
				.join(TestCycle.class, "TEST_CYCLE_ID = CYC.ID")
				.alias(TestCycle.class, "CYC")
				.alias(TestRun.class, "TRUN")
				.where("CYC.TP_ID in "+testPlanID+" and TRUN.STATUS = 'Not Tested' ")
				.order("CYC.ID ASC");
		log.debug("Query executed to retrive the Test plan ids which has Untested Test Case - (Argument given): "
				+ query.toString());

		TestRun[] runs = activeObjects.find(TestRun.class, query);
		log.debug("Test runs : " + runs);
		
		if (runs != null) {
			for (TestRun run : runs) {
				TestCycle testCycle = run.getTestCycle();
				testPlans.add(Long.toString(testCycle.getTpId()));
			}
		}
		log.debug("Test Plan of Not tested Test cases  : " + testPlans);
		return testPlans;
	}

	/**
	 * 
	 * This function returns the test plan ids which has Unresolved defects
	 */
	private List<String> getTestPlanOfUnresolvedBugs() {
		List<String> testPlans = new ArrayList<String>();
		// The TestRunBug join keeps only runs with at least one bug link. Resolution is not tested
		// in SQL; it is checked afterwards against Jira.
		Query query = Query.select().join(TestRunBug.class,"TEST_RUN_ID=TRUN.ID").alias(TestRun.class, "TRUN")
				.order("TRUN.ID ASC");
		log.debug("Query executed to retrive the Test plan ids which has Unresolved BUGS in the cycle : "
				+ query.toString());

		TestRun[] runs = activeObjects.find(TestRun.class, query);
		log.debug("Test runs : " + runs);
		
		if (runs != null) {
			for (TestRun run : runs) {
				TestCycle testCycle = run.getTestCycle();
				
				// The run's bug links are loaded again through getTestRunBugs rather than taken
				// from the joined rows.
				if(run.getTestRunBugs() != null){
					for(TestRunBug runBug : run.getTestRunBugs()){
						Issue issue = issueSupport.getIssue(runBug.getBugId());
						// A bug counts as unresolved when its issue exists and has no resolution.
						// The plan id is added once per such bug, so a run with two open bugs adds
						// its plan twice.
						if(issue != null && issue.getResolution() == null)
							testPlans.add(Long.toString(testCycle.getTpId()));
					}
				}
			}
		}
		log.debug("Test Plan of unresolved bugs : " + testPlans);
		return testPlans;
	}
/**
 * This function returns the test plan ids which has unresolved defects in the given test plan ids
 * @param testPlanID
 * @return List<String>
 */
	private List<String> getTestPlanOfUnresolvedBugsForTestPlan(
			String testPlanID) {
		List<String> testPlans = new ArrayList<String>();
		// Joins TestCycle for the TP_ID filter and TestRunBug to keep only runs with bugs. The
		// resolution check below matches the global variant.
		Query query = Query.select()
				.join(TestCycle.class, "TEST_CYCLE_ID = CYC.ID")
				.alias(TestCycle.class, "CYC")
				.join(TestRunBug.class,"TEST_RUN_ID=TRUN.ID").alias(TestRun.class, "TRUN")
				
				.where("CYC.TP_ID in "+testPlanID)
				.order("CYC.ID ASC");
		log.debug("Query executed to retrive the Test plan ids which has Unresolved BUGS in the cycle for given test plan : "
				+ query.toString());

		TestRun[] runs = activeObjects.find(TestRun.class, query);
		log.debug("Test runs : " + runs);
		
		if (runs != null) {
			for (TestRun run : runs) {
				TestCycle testCycle = run.getTestCycle();
				
				if(run.getTestRunBugs() != null){
					for(TestRunBug runBug : run.getTestRunBugs()){
						Issue issue = issueSupport.getIssue(runBug.getBugId());
						if(issue != null && issue.getResolution() == null)
							testPlans.add(Long.toString(testCycle.getTpId()));
					}
				}
			}
		}
		log.debug("Test Plan of unresolved bugs : " + testPlans);
		return testPlans;
	}
	
	/**
	 * Counts distinct bug ids per test cycle and returns the plan id of each cycle whose count
	 * meets operator against count. Only "==", ">=" and "<=" are recognised; any other operator
	 * selects nothing.
	 */
	@Override
	public List<String> getTestPlanOfBugCount(String operator, int count) {
		List<String> testPlans = new ArrayList<String>();
		// The TestRunBug join means only cycles with at least one bug-linked run are counted, so a
		// cycle with no bugs is never considered and "==" with count 0 matches nothing.
		Query query = Query.select()
				.join(TestCycle.class, "TEST_CYCLE_ID = CYC.ID")
				.alias(TestCycle.class, "CYC")
				.join(TestRunBug.class,"TEST_RUN_ID=TRUN.ID").alias(TestRun.class, "TRUN")
				.order("CYC.ID ASC");
		log.debug("Query executed to retrive the Test plan ids  : "
				+ query.toString());

		TestRun[] runs = activeObjects.find(TestRun.class, query);
		log.debug("Test runs : " + runs);
		// Maps each cycle id to the bug ids linked from any of its runs. A Set is used, so a bug
		// linked from two runs of one cycle counts once.
		Map<Integer,Set<Long>> testCycleMap = new HashMap<Integer,Set<Long>>();
		// Maps each cycle id to its plan id, recorded when the cycle is first seen, so every key
		// of testCycleMap has an entry here.
		Map<Integer,Long> tcAndTpMapping = new HashMap<Integer,Long>();
		if (runs != null) {
			for (TestRun run : runs) {
				TestCycle testCycle = run.getTestCycle();
				log.debug("testCycle getID " + testCycle.getID());
				log.debug("testCycle getName " + testCycle.getName());
				TestRunBug[] runBugs = run.getTestRunBugs();
				log.debug("Bug for a run" + runBugs.length);
				if(runBugs != null){
					//Create a map with test cycle id as key and value as set of bugs associated with the runs of the cycle
					log.debug("test cycle id : "+testCycleMap.containsKey(testCycle.getID()));
					// Merge path: this run's bug ids are added to the set already held in the map,
					// so the put below stores the same set again.
					if(testCycleMap.containsKey(testCycle.getID())){
						log.debug("test cycle id : I am already there");
						Set<Long> bugs = testCycleMap.get(testCycle.getID());
						Set<Long> runBugIds = new HashSet<Long>();
						for(TestRunBug runBug:runBugs){
							runBugIds.add(runBug.getBugId());
							
							
						}
						bugs.addAll(runBugIds);
						
						log.debug("total bugs for test cycle "+testCycle.getID()+" is :"+bugs.size());
						testCycleMap.put(testCycle.getID(),bugs);
					}
					else{
						log.debug("test cycle id : I am new");
						Set<Long> runBugIds = new HashSet<Long>();
						for(TestRunBug runBug:runBugs){
							runBugIds.add(runBug.getBugId());
						}
						// First run seen for this cycle: starts its bug set and records the
						// cycle's plan.
						testCycleMap.put(testCycle.getID(),runBugIds);
						tcAndTpMapping.put(testCycle.getID(), testCycle.getTpId());
						log.debug("total bugs for test cycle "+testCycle.getID()+" is :"+runBugIds.size());
						
					}
				}
				
				 
				
			}
		}
		//now calculate and find the test plans
		//return the list
		for(Integer tcID:testCycleMap.keySet()){
			// Worked example: cycle 7 of plan 2 has runs linked to bugs {101,102} and {102}, so
			// its set is {101,102} with size 2. With count 2, "==" or ">=" adds "2", while "<="
			// with count 1 does not.
			Set<Long> cycleBugIds = testCycleMap.get(tcID);
			log.debug("Test cycle :"+tcID);
			log.debug("Total no of bugs for the tc :"+cycleBugIds.size());
			log.debug("Test plan :"+tcAndTpMapping.get(tcID));
			// The operator checks match different strings, so each cycle is added at most once; a
			// plan with several qualifying cycles appears once per cycle. HashMap key order is
			// unspecified, so the result order does not follow the query order.
			if(operator.equals("==")){
				if(cycleBugIds.size()==count){
					testPlans.add(Long.toString(tcAndTpMapping.get(tcID)));
				}
			}if(operator.equals(">=")){
				if(cycleBugIds.size()>=count){
					testPlans.add(Long.toString(tcAndTpMapping.get(tcID)));
				}
			}if(operator.equals("<=")){
				if(cycleBugIds.size()<=count){
					testPlans.add(Long.toString(tcAndTpMapping.get(tcID)));
				}
			}
		}
			
		log.debug("Test Plans which has defect count of given search : " + testPlans);
		return testPlans;
	}
/**
 * This function returns the test plan ids of the test runs in the given test plan ids
 * @param tpId
 * @return List<String>
 */
	private List<String> getTestPlanOfBugsForTestPlan(String tpId) {
		// Only runs with at least one bug link come back from the join, and no resolution check is
		// made, so resolved bugs count too.
		TestRun[] runs = getBugForTestPlanEntities(tpId);
		log.debug("Test runs : " + runs);
		List<String> testPlans = new ArrayList<String>();
		if (runs != null) {
			for (TestRun run : runs) {
				TestCycle testCycle = run.getTestCycle();

				testPlans.add(Long.toString(testCycle.getTpId()));
			}
		}
		log.debug("Test Plan of bugs : " + testPlans);
		return testPlans;
	}
/**
 * This function returns test plan ids which has bugs
 * @return List<String>
 */
	private List<String> getTestPlanOfBug() {
		// Global counterpart: every run with a bug link, in any plan, contributes its plan id.
		TestRun[] runs = getBugEntities();
		log.debug("Test runs : " + runs);
		List<String> testPlans = new ArrayList<String>();
		if (runs != null) {
			for (TestRun run : runs) {
				TestCycle testCycle = run.getTestCycle();

				testPlans.add(Long.toString(testCycle.getTpId()));
			}
		}
		log.debug("Test Plan of bug : " + testPlans);
		return testPlans;
	}

	/**
	 * Returns bug-linked TestRun entities ordered by run id, for getTestPlanOfBug.
	 */
	private TestRun[] getBugEntities() {
		Query query = Query.select().join(TestRunBug.class,"TEST_RUN_ID=TRUN.ID").alias(TestRun.class, "TRUN")
				.order("TRUN.ID ASC");
				
		log.debug("Query executed to retrive the Test plan ids which has BUGS in the cycle : "
				+ query.toString());

		return activeObjects.find(TestRun.class, query);
	}

	/**
	 * testPlanId is appended after IN as given, so it must be a parenthesised id list; rows are
	 * ordered by cycle id.
	 */
	private TestRun[] getBugForTestPlanEntities(String testPlanId) {
		Query query = Query.select().join(TestRunBug.class, "TEST_RUN_ID=TRUN.ID").alias(TestRun.class, "TRUN")
				.join(TestCycle.class, "TRUN.TEST_CYCLE_ID = CYC.ID")
				.alias(TestCycle.class, "CYC")
				.where("CYC.TP_ID in " + testPlanId)
				.order("CYC.ID ASC");

		log.debug("Query executed to retrive the Test plan ids which has BUGS in the cycle for given test plan : "
				+ query.toString());

		return activeObjects.find(TestRun.class, query);
	}
	/*
	 * JQL Functions, ends testcycle
	 */

	/*
	 * This function returns the test cycles matching the given input bean.
	 * Returns an empty list when no test cycle matches
	 */
	@Override
	public List<TestCycleOutputBean> getCycles(final TestCycleInputBean testCycleBean) {
		log.debug("Retrieving all cycles with Active status");
		// A null bean is passed through, and getCycleEntities then builds an empty where text.
		TestCycle[] testCycles = getCycleEntities(testCycleBean);
		// A null or empty result returns the shared immutable empty list, so callers must not add
		// to it.
		if (testCycles != null && testCycles.length > 0) {
			List<TestCycleOutputBean> tcycBeans = new ArrayList<TestCycleOutputBean>();
			for (TestCycle testCycle : testCycles) {
				tcycBeans.add(new TestCycleOutputBean(testCycle));
			}
			log.debug("Returning cycles : "+ tcycBeans);
			return tcycBeans;
		}
		log.debug("No cycles found! Returning empty list");
		return Collections.emptyList();
	}

	private TestCycle[] getCycleEntities(final TestCycleInputBean testCycleBean) {
		log.debug("About to fetch the entities of Test Plan of Status Active and Test plan id , if provided");
		// Non-null filters are appended in this order: status, start time, end time, then the
		// plan-id IN clause. Each time value is written as a quoted literal.
		StringBuilder whereQuery = new StringBuilder();
		
		if(testCycleBean!=null){
			
			if(testCycleBean.getStatus() !=null){
				log.debug("Setting the status where clause : "+testCycleBean.getStatus());
				whereQuery.append("STATUS = '"+testCycleBean.getStatus()+"'");
			}
			// periodClause selects the comparison for both the start and the end bound: "before"
			// gives an inclusive <= bound and "after" a strict > bound. Any other value adds no
			// time filter.
			if(testCycleBean.getStartTime()!=null && testCycleBean.getPeriodClause()!=null && testCycleBean.getPeriodClause().equals("before")){
				log.debug("Setting the Start Time(before) where clause : "+testCycleBean.getStartTime());
				whereQuery.append("START_TIME<='"+testCycleBean.getStartTime()+"'");
			}
			if(testCycleBean.getStartTime()!=null && testCycleBean.getPeriodClause()!=null && testCycleBean.getPeriodClause().equals("after")){
				log.debug("Setting the Start Time(after) where clause : "+testCycleBean.getStartTime());
				whereQuery.append("START_TIME>'"+testCycleBean.getStartTime()+"'");
			}
			if(testCycleBean.getEndTime()!=null && testCycleBean.getPeriodClause()!=null && testCycleBean.getPeriodClause().equals("before")){
				log.debug("Setting the End time(Before) where clause : "+testCycleBean.getEndTime());
				whereQuery.append("END_TIME<='"+testCycleBean.getEndTime()+"'");
			}
			if(testCycleBean.getEndTime()!=null && testCycleBean.getPeriodClause()!=null && testCycleBean.getPeriodClause().equals("after")){
				log.debug("Setting the End Time(after) where clause : "+testCycleBean.getEndTime());
				whereQuery.append("END_TIME>'"+testCycleBean.getEndTime()+"'");
			}
			
			// getStringTpId is placed after IN as given, so it must be a parenthesised list such
			// as (1,5).
			if(testCycleBean.getStringTpId() != null){
				log.debug("Setting the Test Plan ID where clause : "+testCycleBean.getStringTpId());
				whereQuery.append(" and TP_ID in "+testCycleBean.getStringTpId()+"");
			}
		}
		log.debug("whereQuery : "+whereQuery.toString());
			// The accumulated text is used as the where clause, with cycles ordered by id.
			return activeObjects.find(TestCycle.class, Query
				.select()
				.where(whereQuery.toString())
				.order("ID ASC"));
	}
	
	/**
	 * This function retrieves the bugs based on the arguments passed in JQLBugBean
	 */
	@Override
	public List<String> getBugs(final JQLBugBean jqlBugBean) {
		List<String> bugIds = new ArrayList<String>();
		Query query = null;
		// Each criterion below replaces query rather than combining with it, so when several
		// fields are set the last one checked wins. The order is plan, test case, requirement,
		// environment, build, cycle name; for example, a bean with both a plan id and a build
		// filters by build alone.
		if(jqlBugBean != null && jqlBugBean.getTestPlanID() != null){
			log.debug("jqlBugBean.getTestPlanID() : "+jqlBugBean.getTestPlanID());
			query = Query.select().join(TestCycle.class, "TEST_CYCLE_ID = CYC.ID")
					.alias(TestCycle.class, "CYC").where("CYC.TP_ID in " + jqlBugBean.getTestPlanID())
					.order("CYC.ID ASC");
			log.debug("Query executed to retrive the Bug ids for given Test Plan : "+ query.toString());
		}
		// Unjoined query on TestRun, so TC_ID is the run's own test case column.
		if(jqlBugBean != null && jqlBugBean.getTestCaseID() != null){
			log.debug("jqlBugBean.getTestCaseID() "+jqlBugBean.getTestCaseID());
			query = Query.select().where("TC_ID in " + jqlBugBean.getTestCaseID())
					.order("ID ASC");
			log.debug("Query executed to retrive the Bug ids for given Test Case : "+ query.toString());
		}
		// Joins requirement links on the shared test case id, so a run matches when its test case
		// is linked to any listed requirement.
		if(jqlBugBean != null && jqlBugBean.getRequirementID() != null){
			query = Query.select().join(TestcaseReqLink.class, "TCRL.TC_ID = TRUN.TC_ID")
					.alias(TestRun.class, "TRUN").alias(TestcaseReqLink.class, "TCRL")
					.where("TCRL.REQ_ID in " + jqlBugBean.getRequirementID())
					.order("ID ASC");
			log.debug("Query executed to retrive the Bug ids for given Requirement : "+ query.toString());
		}
		// The environment value, like the build value below, goes after IN verbatim and must
		// already be a parenthesised list of quoted strings.
		if(jqlBugBean != null && jqlBugBean.getEnvironment() != null){
			query = Query.select().join(TestCycle.class, "TEST_CYCLE_ID = TCYL.ID")
					.alias(TestCycle.class, "TCYL").where("TCYL.ENVIRONMENT in " + jqlBugBean.getEnvironment())
					.order("ID ASC");
			log.debug("Query executed to retrive the Bug ids for given Environment : "+ query.toString());
		}
		if(jqlBugBean != null && jqlBugBean.getBuild() != null){
			query = Query.select().join(TestCycle.class, "TEST_CYCLE_ID = TCYL.ID")
					.alias(TestCycle.class, "TCYL").where("TCYL.BUILD in " + jqlBugBean.getBuild())
					.order("ID ASC");
			log.debug("Query executed to retrive the Test plan ids which has BUGS for given Build: "+ query.toString());
		}
		// Matching is case-insensitive and by substring: the name is wrapped in % wildcards, so
		// "reg" matches a cycle named "Regression".
		if(jqlBugBean != null && jqlBugBean.getTestCycleName() != null){
			String quotedString = "TCYL.NAME";
			// PluginUtil.isPostgreSql() switches to the double-quoted column form; other databases
			// use the bare name.
			if(PluginUtil.isPostgreSql()){
				quotedString = "TCYL.\"NAME\"";
			}
			// cycle name is bound as a parameter, not concatenated into the SQL
			query = Query.select().join(TestCycle.class, "TEST_CYCLE_ID = TCYL.ID")
					.alias(TestCycle.class, "TCYL").where("UPPER("+quotedString+") LIKE UPPER(?)", "%" + jqlBugBean.getTestCycleName() + "%")
					.order("ID ASC");
			log.debug("Query executed to retrive the Test plan ids which has BUGS for given cycle: "+ query.toString());
		}
		// Every bug link of every matching run is emitted, so a bug linked from several runs
		// appears once per run.
		TestRun[] runs = activeObjects.find(TestRun.class, query); 
		for(TestRun run : runs){
			TestRunBug[] runBugs = run.getTestRunBugs();
			if(runBugs != null){
				// Each run's links are sorted with EntityComparator before their ids are appended,
				// so the list follows run order and then comparator order within a run.
				Arrays.sort(runBugs, new EntityComparator());
				for(TestRunBug testRunBug : runBugs){
					bugIds.add(Long.toString(testRunBug.getBugId()));
				}
			}
		}
		if(bugIds != null){
			log.debug("Bug Ids for the search criteria : "+ bugIds);
		}
		// Bug ids are returned as decimal strings of the Jira issue ids.
		return bugIds;
	}
}
