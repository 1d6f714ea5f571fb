/*
 * Computes a requirement's execution coverage against one test cycle: a test case counts as
 * covered when that cycle holds a PASSED run for it. The cycle's runs are loaded once in the
 * constructor and reused by every execute call. execute walks the requirement's transitive test
 * cases, counts covered and not-covered cases, and attaches the cycle and its test plan to the
 * result.
 */
package com.zalviria.synapse.service.impl;

import com.atlassian.jira.issue.Issue;
import com.zalviria.synapse.bean.RequirementCompletionStrategyResult;
import com.zalviria.synapse.bean.SpecificTestCycleStrategyParam;
import com.zalviria.synapse.bean.StrategyParam;
import com.zalviria.synapse.bean.StrategyResult;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.exception.SynapseException;
import com.zalviria.synapse.enums.TestRunStatusEnum;
import com.zalviria.synapse.service.RequirementService;
import com.zalviria.synapse.service.Strategy;
import com.zalviria.synapse.service.TestRunService;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.log4j.Logger;

/**
* Strategy used to calculate covered and non-covered TCs of the given requirement based on ExecutedStatus of a specific test cycle
*/
public class SpecificTestCycleStrategy extends Strategy {

    private static final Logger log = Logger.getLogger(LatestPlanLatestCycleStrategy.class);
	
    /**
     * Stays null when loading fails in the constructor; execute then counts every test case as not
     * covered.
     */
    private List<TestRunOutputBean> testRuns;

	public SpecificTestCycleStrategy(Integer cycleId, TestRunService testRunService) {
		try {
			// The failure is only logged, so the strategy is still built with no runs.
			this.testRuns = testRunService.getTestRuns(cycleId);
		} catch (InvalidDataException e) {
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);
		}
	}

	@Override
	public StrategyResult execute(StrategyParam strategyParam) throws SynapseException {
		RequirementCompletionStrategyResult result = new RequirementCompletionStrategyResult();
		SpecificTestCycleStrategyParam specificTestCycleParam = (SpecificTestCycleStrategyParam) strategyParam;

		DecimalFormat df = new DecimalFormat("##.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
		RequirementService requirementService = specificTestCycleParam.getRequirementService();

		// The test cases come back as a set, so each one is counted once, however many requirement
		// levels link it.
		Set<Issue> associatedTestCases = requirementService.getAllTransitiveTestCases(specificTestCycleParam.getRequirement().getId());
		if(associatedTestCases!=null && associatedTestCases.size()>0) {
			result.setTestCaseCount(associatedTestCases.size());

			int covered = 0;
            int notCovered = 0;
            for (Issue testCase : associatedTestCases) {
                boolean tcCovered = false;
                if(testRuns!=null && testRuns.size()>0) {
                    for(TestRunOutputBean testRun : testRuns) {
                        // The status is compared ignoring case, and a test case with several runs
                        // in the cycle is covered if any one of them is PASSED.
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
            result.setRequirement(specificTestCycleParam.getRequirement());
            result.setCoveredCount(covered);
            result.setNotCoveredCount(notCovered);
            // Example: 2 covered out of 3 gives 66.666…, which "##.00" formats to "66.67" and
            // Float.valueOf parses back, so at most two decimals remain. Locale.ROOT keeps '.' as
            // the decimal separator so the parse succeeds.
            float percent = ((covered*1.0f)/associatedTestCases.size())*100;
            result.setExecCoveragePercent(Float.valueOf(df.format(percent)));
		} else {
			// With no linked test cases, the result shows 0 covered, 1 not covered and 0%.
			result.setRequirement(specificTestCycleParam.getRequirement());
			result.setCoveredCount(0);
			result.setNotCoveredCount(1);
			result.setExecCoveragePercent(Float.valueOf(df.format(0.0)));
		}
		// Runs on both branches: the test plan is looked up from the cycle bean's tpId, so every
		// result names its cycle and plan.
		Issue testPlan = specificTestCycleParam.getIssueManager().getIssueObject(specificTestCycleParam.getTestCycleBean().getTpId());
		result.setTestPlan(testPlan);
		result.setTestCycleBean(specificTestCycleParam.getTestCycleBean());
		return result;
	}

    public List<TestRunOutputBean> getTestRuns() {
        return testRuns;
    }
}
