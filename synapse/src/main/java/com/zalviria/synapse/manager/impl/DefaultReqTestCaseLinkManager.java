/*
 * Reads the links between requirements and test cases stored through ActiveObjects. For a
 * requirement it returns the linked test case ids, their count and the test plans that contain
 * those test cases; for a test plan it returns the requirements its test cases cover. Each method
 * queries the store directly, and the only state is the ActiveObjects handle given at
 * construction. The test plan lookup joins plan membership rows to requirement link rows on the
 * shared test case id and reduces the result to distinct requirement ids. When a positive limit is
 * given, it then cuts one page from those ids and reports how many come after it.
 */
package com.zalviria.synapse.manager.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.zalviria.synapse.ao.TestPlanMember;
import com.zalviria.synapse.ao.TestcaseReqLink;
import com.zalviria.synapse.bean.TestPlanRequirementsBean;
import com.zalviria.synapse.manager.ReqTestCaseLinkManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.java.ao.Query;

import org.apache.log4j.Logger;

/**
 * Implementation class for ReqTestCaseLinkManager interface
 */
public class DefaultReqTestCaseLinkManager implements ReqTestCaseLinkManager {

	private static final Logger log = Logger.getLogger(DefaultReqTestCaseLinkManager.class);

	private final ActiveObjects activeObjects;

	public DefaultReqTestCaseLinkManager(ActiveObjects activeObjects) {
		this.activeObjects = activeObjects;
	}

	@Override
	public List<Long> getTestCases(Long requirement) {
		log.debug("Retrieves test cases for requirement id :" + requirement);
		// Rows are ordered by ascending link ID and no de-duplication is done, so repeated link
		// rows give repeated test case ids. An empty result yields an empty list, never null.
		TestcaseReqLink[] tcrLinks = activeObjects.find(TestcaseReqLink.class, Query.select()
				.where("REQ_ID = ?", requirement).order("ID ASC"));
		List<Long> tcIssues = new ArrayList<Long>();
		if (tcrLinks != null && tcrLinks.length > 0) {
			for (TestcaseReqLink tcrLink : tcrLinks) {
				tcIssues.add(tcrLink.getTcId());
			}
		}
		log.debug("Returning Testcase issues : " + tcIssues);
		return tcIssues;
	}

	@Override
	public List<Long> getTestCaseIds(Long requirement) {
		List<Long> testCaseIds = new ArrayList<Long>();
		TestcaseReqLink[] tcrLinks = activeObjects.find(TestcaseReqLink.class, Query.select()
				.where("REQ_ID = ?", requirement).order("ID ASC"));
		if (tcrLinks != null && tcrLinks.length > 0) {
			for (TestcaseReqLink tcrLink : tcrLinks) {
				testCaseIds.add(tcrLink.getTcId());
			}
		}
		return testCaseIds;
	}

	@Override
	public int getTestCasesCount(Long requirement) {
		log.debug("Retrieves test case count for requirement id :" + requirement);
		// Counts link rows rather than distinct test cases, so it equals the size of the
		// getTestCases list for the same requirement.
		int count = activeObjects.count(TestcaseReqLink.class, Query.select().where("REQ_ID = ?", requirement));
		log.debug("Returning Testcase count : " + count);
		return count;
	}

	@Override
	public Set<Long> getTestPlans(Long requirement) {
		log.debug("Fetching test plan for requirement:" + requirement);
		// The join yields one membership row per plan entry of each linked test case, so a plan
		// holding several linked test cases comes back several times; the HashSet below collapses
		// them.
		Query query = Query.select().alias(TestPlanMember.class, "TPM").alias(TestcaseReqLink.class, "TCR")
				.join(TestcaseReqLink.class, "TPM.TC_ID = TCR.TC_ID").where("REQ_ID = ? ", requirement);
		TestPlanMember[] testPlanMembers = activeObjects.find(TestPlanMember.class, query);
		Set<Long> testPlanIds = new HashSet<Long>();
		if (testPlanMembers != null) {
			for (TestPlanMember testPlanMember : testPlanMembers) {
				testPlanIds.add(testPlanMember.getTpId());
			}
		}
		return testPlanIds;
	}

	@Override
	public Integer getTestPlanCount(Long requirement) {
		// This counts distinct plans, matching getTestPlans(requirement).size().
		return getTestPlans(requirement).size();
	}

	@Override
	public TestPlanRequirementsBean getTestPlanRequirementDetails(Issue testPlan, int startRecord, int recordsLimit) {
		TestcaseReqLink[] requirementLinks = null;
		// A zero or negative limit means the whole list is returned, with a remaining count of 0.
		if(recordsLimit <= 0){
			requirementLinks = getRequiementLinkEntities(testPlan);
		}else{
			requirementLinks= getRequiementLinkEntities(testPlan, startRecord, recordsLimit);
		}
		
		TestPlanRequirementsBean testPlanRequirementsBean = new TestPlanRequirementsBean();
		// Several test cases of a plan may cover the same requirement, so the set keeps each
		// requirement id once. If no link rows are found, neither setter is called and the bean
		// keeps its defaults.
		Set<Long> requirementIds = new HashSet<Long>();
		if (requirementLinks != null && requirementLinks.length > 0) {
			for (TestcaseReqLink testcaseReqLink : requirementLinks) {
				requirementIds.add(testcaseReqLink.getReqId());
			}
			if (recordsLimit > 0) {
				// The end is clamped to the number of distinct ids. For example, with 7 ids, start
				// 5 and limit 5 give end 7 and 0 remaining, while start 0 and limit 5 give end 5
				// and 2 remaining. A startRecord above the distinct count gives an empty page.
				int endRecord = startRecord+recordsLimit;
				if(endRecord > requirementIds.size()){
					endRecord = requirementIds.size();
				}
				// Without this clamp, a start past the clamped end would make subList throw; a
				// negative startRecord is not clamped and still throws.
				int fromRecord = Math.min(startRecord, endRecord);
				// The page is cut from a copy of the set, so page contents follow the HashSet's
				// iteration order.
				List<Long> subList = new ArrayList<Long>(requirementIds).subList(fromRecord, endRecord);
				int remainingRecords = requirementIds.size() - endRecord;
				testPlanRequirementsBean.setRequirementsCount(remainingRecords);
				testPlanRequirementsBean.setRequirementIds(subList);
			}else{
				List<Long> subList = new ArrayList<Long>(requirementIds);
				testPlanRequirementsBean.setRequirementsCount(0);
				testPlanRequirementsBean.setRequirementIds(subList);
			}
		}
		return testPlanRequirementsBean;
	}

	/**
	 * get list of requirement links associated to test plan
	 * 
	 * @param testPlan the test plan issue
	 * @return the requirement links of the test plan's test cases
	 */
	private TestcaseReqLink[] getRequiementLinkEntities(Issue testPlan) {
		Query query = Query.select().alias(TestPlanMember.class, "TPM").alias(TestcaseReqLink.class, "TCR")
				.join(TestPlanMember.class, "TPM.TC_ID = TCR.TC_ID").where("TPM.TP_ID = ? ", testPlan.getId());
		return activeObjects.find(TestcaseReqLink.class, query);
	}
	
	/**
	 * The query is the same as the unpaged one; paging is applied afterwards by
	 * getTestPlanRequirementDetails.
	 */
	private TestcaseReqLink[] getRequiementLinkEntities(Issue testPlan,int startRecord,int recordsLimit) {
		Query query = Query.select().alias(TestPlanMember.class, "TPM").alias(TestcaseReqLink.class, "TCR")
				.join(TestPlanMember.class, "TPM.TC_ID = TCR.TC_ID").where("TPM.TP_ID = ? ", testPlan.getId());
		return activeObjects.find(TestcaseReqLink.class, query);
	}

}
