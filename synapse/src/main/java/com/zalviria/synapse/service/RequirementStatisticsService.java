/*
 * Declares the requirement statistics lookups: the test plans involved with one requirement,
 * coverage for one requirement or for a whole project, and the pieces a completion Strategy needs.
 * Coverage calls take both a strategy type code and a Strategy instance, plus shared config
 * params.
 */
package com.zalviria.synapse.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.bean.RequirementCompletionStrategyResult;
import com.zalviria.synapse.bean.RequirementCoverageConfigParams;
import com.zalviria.synapse.bean.RequirementStatBean;
import com.zalviria.synapse.bean.StrategyParam;
import com.zalviria.synapse.core.exception.InvalidDataException;

import java.util.Collection;
import java.util.List;

/**
 * Computes requirement coverage, judged by a completion Strategy of the type that
 * strategyTypeCode names.
 */
public interface RequirementStatisticsService {

	/**
	 * Unlike the coverage methods, this one declares InvalidDataException.
	 */
	public List<RequirementStatBean> getInvolvedTestPlans(Issue requirement) throws InvalidDataException;

	/**
	 * No checked exception is declared, so failures can surface only as unchecked exceptions.
	 */
	public RequirementCompletionStrategyResult getRequirementCoverage(
			ApplicationUser user, Project project, Issue requirement,
			String strategyTypeCode, Strategy completionStrategy,
			RequirementCoverageConfigParams coverageConfigParams);

	/**
	 * This is the project-wide form of the call above, with no Issue argument. It returns a
	 * Collection, so this signature promises no order.
	 */
	public Collection<RequirementCompletionStrategyResult> getRequirementsCoverage(
			ApplicationUser user, Project project, String strategyTypeCode, Strategy completionStrategy, 
			RequirementCoverageConfigParams coverageConfigParams);

	/**
	 * Gives the StrategyParam for one requirement, the argument type that Strategy.execute takes.
	 */
	public StrategyParam getRequirementCompletionStrategyParam( 
			ApplicationUser user, Project project, String strategyTypeCode, Issue requirement );

	/**
	 * Returns the Strategy that the two coverage methods take as completionStrategy.
	 */
	public Strategy getRequirementCompletionStrategy(ApplicationUser user,
			Project project, String strategyTypeCode,
			RequirementCoverageConfigParams coverageConfigParams);

}
