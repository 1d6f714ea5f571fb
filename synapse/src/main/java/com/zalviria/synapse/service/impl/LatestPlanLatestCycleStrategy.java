/*
 * Measures how far a requirement's test cases have passed in the latest active cycle of the
 * project's latest test plan. The constructor finds the plan, the cycle and that cycle's runs
 * once, and keeps them in fields. Each execute call reuses those fields for the requirement named
 * in its parameter. A test case counts as covered when any of its runs has the passed status. The
 * coverage is the covered share as a percentage rounded to two decimals. The result also records
 * the requirement, the plan and the cycle.
 */
package com.zalviria.synapse.service.impl;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.bean.LPLCStrategyParam;
import com.zalviria.synapse.bean.RequirementCompletionStrategyResult;
import com.zalviria.synapse.bean.StrategyParam;
import com.zalviria.synapse.bean.StrategyResult;
import com.zalviria.synapse.bean.TestCycleOutputBean;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.enums.TestRunStatusEnum;
import com.zalviria.synapse.service.RequirementService;
import com.zalviria.synapse.service.Strategy;
import com.zalviria.synapse.service.TestCycleService;
import com.zalviria.synapse.service.TestRunService;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

public class LatestPlanLatestCycleStrategy extends Strategy {
    
    private static final Logger log = Logger.getLogger(LatestPlanLatestCycleStrategy.class);
    /**
     * Stays null when the plan has no active cycles or the constructor caught an
     * InvalidDataException; getResult treats null the same as an empty list.
     */
    private List<TestRunOutputBean> testRuns;
    private Issue latestTestPlan;
    private TestCycleOutputBean latestTestCycle;
    
    public LatestPlanLatestCycleStrategy(ApplicationUser user, Project project, SynapseConfig synapseConfig, SearchService searchService, TestCycleService testCycleService, TestRunService testRunService) {
        try {
            List<Issue> testPlans = getAllTestPlans(user, project, synapseConfig, searchService);
            latestTestPlan = getLatestTestPlan(testPlans);
            List<TestCycleOutputBean> cycles = testCycleService.getActiveCycles(latestTestPlan.getId());
            // With no active cycles, latestTestCycle and testRuns stay null, and execute then
            // reports every linked test case as not covered.
            if (cycles != null && cycles.size() > 0) {
				latestTestCycle = getLatestCycle(cycles);
	            testRuns = testRunService.getTestRuns(latestTestCycle.getID());
            }
        } catch (InvalidDataException e) {
            if (log.isDebugEnabled()) {
                log.debug(e.getMessage(), e);
            }
            log.error(e.getMessage());
        }
    }
    
    @Override
    public StrategyResult execute(StrategyParam strategyParam) throws InvalidDataException {
        RequirementCompletionStrategyResult lplcStrategyResult = null;
        // The cast requires the caller to pass an LPLCStrategyParam; any other StrategyParam
        // subtype throws ClassCastException.
        LPLCStrategyParam lplcStrategyParam = (LPLCStrategyParam)strategyParam;
        RequirementService requirementService = lplcStrategyParam.getRequirementService();
        // Includes test cases linked transitively, not only those linked directly to the
        // requirement.
        List<Issue> associatedTestCases = new ArrayList<>(requirementService.getAllTransitiveTestCases(lplcStrategyParam.getRequirement().getId()));
        lplcStrategyResult = getResult(associatedTestCases, testRuns);
        lplcStrategyResult.setRequirement(lplcStrategyParam.getRequirement());
        lplcStrategyResult.setTestPlan(latestTestPlan);
        lplcStrategyResult.setTestCycleBean(latestTestCycle);
        return lplcStrategyResult;
    }
    
    private RequirementCompletionStrategyResult getResult(List<Issue> associatedTestCases, List<TestRunOutputBean> testRuns) {
    	// Locale.ROOT keeps '.' as the decimal separator, so Float.valueOf can parse the formatted
    	// text whatever the default locale is; the pattern rounds to two decimals.
    	DecimalFormat df = new DecimalFormat("##.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
        RequirementCompletionStrategyResult result = new RequirementCompletionStrategyResult();
        int covered = 0;
        int notCovered = 0;
        if (associatedTestCases != null && associatedTestCases.size() > 0) {
            result.setTestCaseCount(associatedTestCases.size());
            if (testRuns != null && testRuns.size() > 0) {
                // Each test case is counted once: covered at its first run with status passed
                // (case-insensitive), otherwise not covered, even when failed runs exist for it.
                for (Issue subjectIssue : associatedTestCases) {
                    boolean tcCovered = false;
                    for (TestRunOutputBean testRunBean : testRuns) {
                        if (subjectIssue.getId().equals(testRunBean.getTestCaseId())) {
                            if (TestRunStatusEnum.PASSED.getName().equalsIgnoreCase(testRunBean.getStatus())) {
                                covered++;
                                tcCovered = true;
                                break;
                            }
                        }
                    }
                    if (!tcCovered) {
                        notCovered++;
                    }
                }
                result.setCoveredCount(covered);
                result.setNotCoveredCount(notCovered);
                //(Test cases passed/Test cases mapped to the requirement)*100
                float percent = (covered * 1.0f / associatedTestCases.size()) * 100;
                result.setExecCoveragePercent(Float.valueOf(df.format(percent)));
            } else {
                result.setCoveredCount(0);
                result.setNotCoveredCount(associatedTestCases.size());
                result.setExecCoveragePercent(Float.valueOf(df.format(0.0)));
            }
        } else {
            result.setCoveredCount(0);
            // A requirement with no linked test cases is reported as one not-covered case at 0%,
            // and its test case count is not set here.
            result.setNotCoveredCount(1);
            result.setExecCoveragePercent(Float.valueOf(df.format(0.0)));   
        }
        return result;
    }

	/**
	 * Returns the runs the constructor loaded, which may be null.
	 */
	public List<TestRunOutputBean> getTestRuns() {
		return testRuns;
	}
}
