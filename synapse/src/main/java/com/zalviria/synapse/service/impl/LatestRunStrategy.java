package com.zalviria.synapse.service.impl;

import com.atlassian.jira.issue.Issue;
import com.zalviria.synapse.bean.LatestRunStrategyParam;
import com.zalviria.synapse.bean.RequirementCompletionStrategyResult;
import com.zalviria.synapse.bean.StrategyParam;
import com.zalviria.synapse.bean.StrategyResult;
import com.zalviria.synapse.bean.TestCycleOutputBean;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.enums.TestRunStatusEnum;
import com.zalviria.synapse.service.RequirementService;
import com.zalviria.synapse.service.Strategy;
import com.zalviria.synapse.service.TestCycleService;
import com.zalviria.synapse.service.TestPlanMemberService;
import com.zalviria.synapse.service.TestRunService;
import com.zalviria.synapse.util.comparator.TestCycleBeanComparator;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
* Strategy used to calculate covered and non-covered TCs of the given requirement based on ExecutedStatus of latest runs across all testplans
*/
public class LatestRunStrategy extends Strategy {

	/**
	 * Coverage is decided per test case by the newest cycle, across all its test plans, that holds
	 * a run of it. A PASSED run in that one cycle counts as covered; a pass only in older cycles
	 * does not.
	 */
	@Override
	public StrategyResult execute(StrategyParam strategyParam) throws InvalidDataException {
		RequirementCompletionStrategyResult result = new RequirementCompletionStrategyResult();
		LatestRunStrategyParam latestRunStrategyParam = (LatestRunStrategyParam) strategyParam;

		DecimalFormat df = new DecimalFormat("##.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
		RequirementService requirementService = latestRunStrategyParam.getRequirementService();

		Set<Issue> associatedTestCases = requirementService.getAllTransitiveTestCases(latestRunStrategyParam.getRequirement().getId());
		// With no associated test cases, the else branch reports zero coverage and skips all plan
		// and cycle lookups.
		if(associatedTestCases!=null && associatedTestCases.size()>0) {
			result.setTestCaseCount(associatedTestCases.size());

			TestPlanMemberService testPlanMemberService = latestRunStrategyParam.getTestPlanMemberService();
			TestCycleService testCycleService = latestRunStrategyParam.getTestCycleService();
			TestRunService testRunService = latestRunStrategyParam.getTestRunService();
			
			int covered = 0;
			int notCovered = 0;
			
			for(Issue testCase : associatedTestCases) {
				//All the testplans associated to the TC
				List<Issue> testPlans = testPlanMemberService.getTestPlans(testCase.getId());
				// A test case in no plan, or with no run in any cycle of its plans, is counted
				// neither covered nor not covered. So covered plus notCovered can be less than the
				// test case count.
				if(testPlans!=null && testPlans.size()>0) {
					//All the cycles(from all the testplans) in which given TC run is available (TC might not be executed in all of the above test cycles and hence the below list hold the cycles in which TC is actually executed)
					List<TestCycleOutputBean> involvedCycles = new ArrayList<TestCycleOutputBean>();
					
					for(Issue testPlan : testPlans) {
						List<TestCycleOutputBean> testCycles = testCycleService.getCycles(testPlan);//All the cycles of testplan
						if(testCycles!=null && testCycles.size()>0) {
							//Sort the cycles
							Collections.sort(testCycles, new TestCycleBeanComparator());
							//Reverse to get the list of cycles in descending order
							Collections.reverse(testCycles);
							//check if the TC available in the cycle
							for(TestCycleOutputBean cycle : testCycles) {
								List<TestRunOutputBean> testRuns = testRunService.getTestRuns(cycle.getID());
								if(testRuns!=null && testRuns.size()>0) {
									for(TestRunOutputBean testRun : testRuns) {
										// Only presence matters here, so the first matching run
										// ends the scan and a cycle is added at most once per
										// plan.
										if(testRun.getTestCaseId().equals(testCase.getId())) {
											involvedCycles.add(cycle);
											break;
										}
									}
								}
							}
						}
					}
					//Pick the first cycle after sorting the cycles of all testplans in which the TC is available
					if(involvedCycles.size()>0) {
						//Sort the cycles
						Collections.sort(involvedCycles, new TestCycleBeanComparator());
						//Reverse to get the list of cycles in descending order
						Collections.reverse(involvedCycles);
						
						boolean tcCovered = false;
						// After the reverse, index 0 is the greatest cycle by
						// TestCycleBeanComparator. Its runs are fetched again to read the status.
						List<TestRunOutputBean> testRuns = testRunService.getTestRuns(involvedCycles.get(0).getID());
						if(testRuns!=null && testRuns.size()>0) {
							for(TestRunOutputBean testRun : testRuns) {
								// The status match ignores case. Any other status on this test
								// case's run in the newest cycle counts as not covered.
								if(testRun.getTestCaseId().equals(testCase.getId()) && TestRunStatusEnum.PASSED.getName().equalsIgnoreCase(testRun.getStatus())) {
									covered++;
									tcCovered = true;
									break;
								}
							}
						}
						if(!tcCovered) {
							notCovered++;
						}
					}
				}
			}
			result.setRequirement(latestRunStrategyParam.getRequirement());
			result.setCoveredCount(covered);
			result.setNotCoveredCount(notCovered);
			// The denominator includes test cases in no plan. For example, 1 covered of 3 gives
			// 33.333334, formatted "33.33". A value of 0 formats as ".00", which parses to 0.0.
			float percent = ((covered*1.0f)/associatedTestCases.size())*100;
			result.setExecCoveragePercent(Float.valueOf(df.format(percent)));
		} else {
			result.setRequirement(latestRunStrategyParam.getRequirement());
			result.setCoveredCount(0);
			result.setNotCoveredCount(1);
			result.setExecCoveragePercent(Float.valueOf(df.format(0.0)));
		}
		return result;
	}

}
