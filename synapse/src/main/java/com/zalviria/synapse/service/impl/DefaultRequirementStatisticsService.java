/*
 * Computes requirement coverage by pairing a strategy object with a parameter object for each
 * requirement, chosen by resolving a type code to ReqCompletionCalculationStrategyType.
 * getRequirementCompletionStrategy builds the strategy, and getRequirementCompletionStrategyParam
 * builds the matching param, each filling in the services that type uses. getRequirementCoverage
 * evaluates one requirement. getRequirementsCoverage first collects the requirements linked to the
 * test cases of the strategy's test runs, then evaluates each one. A SynapseException from a
 * strategy is logged and skipped rather than rethrown, so results may be null or shorter than the
 * requirement set.
 */
package com.zalviria.synapse.service.impl;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.bean.LPLCStrategyParam;
import com.zalviria.synapse.bean.LatestRunStrategyParam;
import com.zalviria.synapse.bean.ReqCompletionCalculationStrategyType;
import com.zalviria.synapse.bean.RequirementCompletionStrategyResult;
import com.zalviria.synapse.bean.RequirementCoverageConfigParams;
import com.zalviria.synapse.bean.RequirementStatBean;
import com.zalviria.synapse.bean.SpecificTestCycleStrategyParam;
import com.zalviria.synapse.bean.StrategyParam;
import com.zalviria.synapse.bean.TestCycleOutputBean;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.exception.SynapseException;
import com.zalviria.synapse.service.RequirementService;
import com.zalviria.synapse.service.RequirementStatisticsService;
import com.zalviria.synapse.service.Strategy;
import com.zalviria.synapse.service.TestCaseToRequirementLinkService;
import com.zalviria.synapse.service.TestCycleService;
import com.zalviria.synapse.service.TestPlanMemberService;
import com.zalviria.synapse.service.TestRunService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class DefaultRequirementStatisticsService implements RequirementStatisticsService  
{
	private static final Logger log = Logger.getLogger(DefaultRequirementStatisticsService.class);
	
	/**
	 * issueManager, synapseConfig, searchService and testRunService are only passed on to
	 * strategies and params; the other four services are also called directly in this class.
	 */
	private final IssueManager issueManager;
	private final SynapseConfig synapseConfig;
	private final SearchService searchService;
	private final TestCycleService testCycleService;
	private final TestRunService testRunService;
	private final RequirementService requirementService;
	private final TestPlanMemberService testPlanMemberService;
	private final TestCaseToRequirementLinkService testCaseRequirementService;
	
	public DefaultRequirementStatisticsService(SynapseConfig synapseConfig, IssueManager issueManager, SearchService searchService, TestCycleService testCycleService, TestRunService testRunService, RequirementService requirementService, TestPlanMemberService testPlanMemberService, TestCaseToRequirementLinkService testCaseRequirementService){
		this.synapseConfig = synapseConfig;
		this.issueManager = issueManager;
		this.searchService = searchService;
		this.testCycleService = testCycleService;
		this.testRunService = testRunService;
		this.requirementService = requirementService;
		this.testPlanMemberService = testPlanMemberService;
		this.testCaseRequirementService = testCaseRequirementService;
	}

	/**
	 * Returns null for an unknown type code, for a null strategy in the first two cases, or when
	 * the strategy throws SynapseException, which is logged. The first two types build their param
	 * inline with the same setters as getRequirementCompletionStrategyParam, while
	 * SPECIFIC_TEST_CYCLE reuses that method.
	 */
	public RequirementCompletionStrategyResult getRequirementCoverage(ApplicationUser user, Project project, Issue requirement, String strategyTypeCode, Strategy strategy, RequirementCoverageConfigParams configParams)
	{
		log.debug("Fetching requirement coverage for " + requirement.getKey());
		RequirementCompletionStrategyResult result = null;
		ReqCompletionCalculationStrategyType calculationStrategyType = ReqCompletionCalculationStrategyType.getStrategyType(strategyTypeCode);
		if(calculationStrategyType != null)
		{
			switch(calculationStrategyType)
			{
				case LATEST_CYCLE_OF_LATEST_PLAN:
					if(strategy != null)
					{
						LPLCStrategyParam lplcStrategyParam = new LPLCStrategyParam(requirement);
						lplcStrategyParam.setIssueManager(this.issueManager);
						lplcStrategyParam.setProject(project);
						lplcStrategyParam.setRequirementService(this.requirementService);
						lplcStrategyParam.setSearchService(this.searchService);
						lplcStrategyParam.setSynapseConfig(this.synapseConfig);
						lplcStrategyParam.setTestCycleService(this.testCycleService);
						lplcStrategyParam.setTestRunService(this.testRunService);
						lplcStrategyParam.setUser(user);
						try 
						{
							// The strategy's result is cast to
							// RequirementCompletionStrategyResult; a strategy returning another
							// type would throw ClassCastException, which the SynapseException
							// handler does not catch.
							result = (RequirementCompletionStrategyResult) strategy.execute(lplcStrategyParam);
						} 
						catch(SynapseException e) 
						{
							log.debug(e.getMessage(),e);
							log.error(e.getMessage());
						}
					}
					break;
				case LATEST_TEST_RUN:
					if(strategy != null)
					{
						LatestRunStrategyParam param = new LatestRunStrategyParam(requirement);
						param.setUser(user);
						param.setProject(project);
						param.setRequirementService(this.requirementService);
						param.setTestCycleService(this.testCycleService);
						param.setTestRunService(this.testRunService);
						param.setTestPlanMemberService(this.testPlanMemberService);
						try 
						{
							result = (RequirementCompletionStrategyResult) strategy.execute(param);
						} 
						catch (SynapseException e) 
						{
							log.debug(e.getMessage(),e);
							log.error(e.getMessage());
						}
					}
					break;
				// In this case strategy and configParams are not null-checked. The cycle is
				// fetched by the id in configParams and attached to the param before the strategy
				// runs.
				case SPECIFIC_TEST_CYCLE:
				{
					SpecificTestCycleStrategyParam stcStrategyParam = (SpecificTestCycleStrategyParam) this.getRequirementCompletionStrategyParam(user, project, strategyTypeCode, requirement);
					try 
					{
						TestCycleOutputBean testCycleBean = this.testCycleService.getCycle(Integer.valueOf(configParams.getTestCycleId()));
						stcStrategyParam.setTestCycleBean(testCycleBean);
						result = (RequirementCompletionStrategyResult) strategy.execute(stcStrategyParam);
					} 
					catch (SynapseException e) 
					{
						log.debug(e.getMessage(),e);
						log.error(e.getMessage());
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns a list, possibly empty, for a non-null LPLC strategy, and a non-empty list for
	 * SPECIFIC_TEST_CYCLE when requirements were found. It returns null for an unknown code, a
	 * null LPLC strategy, LATEST_TEST_RUN (no case), or a specific-cycle run whose test runs link
	 * to no requirements.
	 */
	public Collection<RequirementCompletionStrategyResult> getRequirementsCoverage(ApplicationUser user, Project project, String strategyTypeCode, Strategy strategy, RequirementCoverageConfigParams configParams)
	{
		Collection<RequirementCompletionStrategyResult>  results = new LinkedList<RequirementCompletionStrategyResult>();
		ReqCompletionCalculationStrategyType calculationStrategyType = ReqCompletionCalculationStrategyType.getStrategyType(strategyTypeCode);
		if(calculationStrategyType != null)
		{
			switch(calculationStrategyType)
			{
				case LATEST_CYCLE_OF_LATEST_PLAN:
					if(strategy != null)
					{
						// The strategy must be the concrete LatestPlanLatestCycleStrategy, because
						// its test runs seed the requirement set; any other Strategy
						// implementation here throws ClassCastException.
						LatestPlanLatestCycleStrategy lplcStrategy = (LatestPlanLatestCycleStrategy)strategy;
						List<TestRunOutputBean> testRuns = lplcStrategy.getTestRuns();
						// The HashSet merges requirements reached from several test runs, so each
						// requirement equal by equals() is evaluated once, in no fixed order.
						Set<Issue> requirements = new HashSet<Issue>();
						if(testRuns != null && testRuns.size() > 0)
						{
							for(TestRunOutputBean testRun : testRuns)
							{
								try 
								{
									requirements.addAll(this.testCaseRequirementService.getRequirements(testRun.getTestCase()));
								} 
								catch (InvalidDataException e1) 
								{
									log.debug(e1.getMessage(),e1);
									log.error(e1.getMessage());
								}
							}
						}
						if(requirements.size() > 0)
						{
							for(Issue requirement : requirements)
							{
								// This param is given only the issue manager, project, requirement
								// service and user. The LPLC param built in getRequirementCoverage
								// and getRequirementCompletionStrategyParam also carries the
								// search, config, cycle and run services.
								LPLCStrategyParam lplcStrategyParam = new LPLCStrategyParam(requirement);
								lplcStrategyParam.setIssueManager(this.issueManager);
								lplcStrategyParam.setProject(project);
								lplcStrategyParam.setRequirementService(this.requirementService);
								lplcStrategyParam.setUser(user);
								try 
								{
									// A failure for one requirement drops only that requirement's
									// result; the others are still added.
									RequirementCompletionStrategyResult result = (RequirementCompletionStrategyResult) strategy.execute(lplcStrategyParam);
									results.add(result);
								} 
								catch(SynapseException e) 
								{
									log.debug(e.getMessage(),e);
									log.error(e.getMessage());
								}
							}
						}
						return results;
					}
					break;
				case SPECIFIC_TEST_CYCLE:
				{
					// The strategy must be a SpecificTestCycleStrategy; its test runs seed the
					// requirement set the same way as in the LPLC case.
					SpecificTestCycleStrategy spcStrategy = (SpecificTestCycleStrategy)strategy;
					List<TestRunOutputBean> testRuns = spcStrategy.getTestRuns();
					Set<Issue> requirements = new HashSet<Issue>();
					if(testRuns != null && testRuns.size() > 0)
					{
						for(TestRunOutputBean testRun : testRuns)
						{
							try 
							{
								requirements.addAll(this.testCaseRequirementService.getRequirements(testRun.getTestCase()));
							} 
							catch (InvalidDataException e1) 
							{
								log.debug(e1.getMessage(),e1);
								log.error(e1.getMessage());
							}
						}
					}
					if(requirements.size() > 0)
					{
						for(Issue requirement : requirements)
						{
							SpecificTestCycleStrategyParam stcStrategyParam = (SpecificTestCycleStrategyParam) this.getRequirementCompletionStrategyParam(user, project, strategyTypeCode, requirement);
							try 
							{
								// The cycle is looked up again for every requirement, with the
								// same id from configParams each time.
								TestCycleOutputBean testCycleBean = this.testCycleService.getCycle(Integer.valueOf(configParams.getTestCycleId()));
								stcStrategyParam.setTestCycleBean(testCycleBean);
								RequirementCompletionStrategyResult result = (RequirementCompletionStrategyResult) strategy.execute(stcStrategyParam);
								results.add(result);
							} 
							catch (SynapseException e) 
							{
								log.debug(e.getMessage(),e);
								log.error(e.getMessage());
							}
						}
						return results;
					}
				}
			}
		}
		
		return null;
	}

	/**
	 * Pairs each transitive test case of the requirement with the test plans reported for it. A
	 * null test case set or plan list yields an empty list, not null, and a test case kept in
	 * several plans yields several beans.
	 */
	public List<RequirementStatBean> getInvolvedTestPlans(Issue requirement) throws InvalidDataException
	{
		List<RequirementStatBean> involvedTestPlans = new ArrayList<RequirementStatBean>();
		
		Set<Issue> reqTestCases = this.requirementService.getAllTransitiveTestCases(requirement.getId());
		if(reqTestCases != null)
		{
			for(Issue testCase : reqTestCases)
			{
				List<Issue> testPlans = this.testPlanMemberService.getTestPlans(testCase.getId());
				if(testPlans != null)
				{
					for(Issue testPlan : testPlans)
					{
						RequirementStatBean statBean = new RequirementStatBean();
						// A pair is kept only if the plan's member id list also contains the test
						// case id. For example, if test case 7 maps to plans 1 and 2 but only plan
						// 2's ids include 7, one bean (7, plan 2) is added.
						List<Long> testPlanMemberBeans = this.testPlanMemberService.getTestCaseIds(testPlan.getId());
						if(testPlanMemberBeans.contains(testCase.getId()))
						{
							statBean.setTestCase(testCase);
							statBean.setTestPlan(testPlan);
							involvedTestPlans.add(statBean);
						}
					}
				}
			}
		}
		return involvedTestPlans;
	}

	/**
	 * Builds the param matching the type code, filling only the services that type uses, and
	 * returns null for an unknown code. The SPECIFIC_TEST_CYCLE param is returned without its test
	 * cycle bean; both callers in this class set it before execute.
	 */
	public StrategyParam getRequirementCompletionStrategyParam(ApplicationUser user, Project project, String strategyCode, Issue requirement) 
	{
		log.debug("Creating requirement completion strategy param" );
		ReqCompletionCalculationStrategyType calculationStrategy = ReqCompletionCalculationStrategyType.getStrategyType(strategyCode);
		if(calculationStrategy != null)
		{
			switch(calculationStrategy)
			{
				case LATEST_CYCLE_OF_LATEST_PLAN:
					LPLCStrategyParam lplcStrategyParam = new LPLCStrategyParam(requirement);
					lplcStrategyParam.setIssueManager(this.issueManager);
					lplcStrategyParam.setProject(project);
					lplcStrategyParam.setRequirementService(this.requirementService);
					lplcStrategyParam.setSearchService(this.searchService);
					lplcStrategyParam.setSynapseConfig(this.synapseConfig);
					lplcStrategyParam.setTestCycleService(this.testCycleService);
					lplcStrategyParam.setTestRunService(this.testRunService);
					lplcStrategyParam.setUser(user);
					return lplcStrategyParam;
				case LATEST_TEST_RUN:
					LatestRunStrategyParam latestRunParam = new LatestRunStrategyParam(requirement);
					latestRunParam.setUser(user);
					latestRunParam.setProject(project);
					latestRunParam.setRequirementService(this.requirementService);
					latestRunParam.setTestCycleService(this.testCycleService);
					latestRunParam.setTestRunService(this.testRunService);
					latestRunParam.setTestPlanMemberService(this.testPlanMemberService);
					return latestRunParam;
				case SPECIFIC_TEST_CYCLE:
					SpecificTestCycleStrategyParam stcStrategyParam = new SpecificTestCycleStrategyParam(requirement);
					stcStrategyParam.setUser(user);
					stcStrategyParam.setProject(project);
					stcStrategyParam.setRequirementService(this.requirementService);
					stcStrategyParam.setTestRunService(this.testRunService);
					stcStrategyParam.setIssueManager(this.issueManager);
					return stcStrategyParam;
			}
		}
		return null;
	}
	
	/**
	 * Returns null for an unknown code, and for LATEST_TEST_RUN when StrategyFactory yields null,
	 * since that case breaks out to the final return. The specific-cycle strategy takes its cycle
	 * id from configParams, so configParams is dereferenced for that type.
	 */
	public Strategy getRequirementCompletionStrategy(ApplicationUser user, Project project, String strategyCode, RequirementCoverageConfigParams configParams)
	{
		log.debug("Creating requirement completion strategy " );
		ReqCompletionCalculationStrategyType calculationStrategy = ReqCompletionCalculationStrategyType.getStrategyType(strategyCode);
		if(calculationStrategy != null)
		{
			switch(calculationStrategy)
			{
				case LATEST_CYCLE_OF_LATEST_PLAN:
					return new LatestPlanLatestCycleStrategy(user, project, this.synapseConfig, this.searchService, this.testCycleService, this.testRunService);
				case LATEST_TEST_RUN:
					// This strategy is created from its class name through StrategyFactory, so it
					// receives no user, project or services here, unlike the other two types.
					Strategy lrunStrategy = StrategyFactory.createStrategy(LatestRunStrategy.class.getName());
					if(lrunStrategy != null)
						return lrunStrategy;
					break;
				case SPECIFIC_TEST_CYCLE:
					return new SpecificTestCycleStrategy(Integer.valueOf(configParams.getTestCycleId()), this.testRunService);
			}
		}
		return null;
	}
}
