/*
 * Validates and coordinates test-cycle operations for a test plan issue. Storage, validity checks
 * and status changes go to the test plan manager, run creation goes to the test run manager, and
 * search-style queries go to the JQL plan manager. Creating, editing and cloning all apply the
 * same name rules before handing off: the name is trimmed, must contain no double quote, must be
 * at most 255 characters, and must be unique within the plan ignoring case. Creating a cycle, or
 * moving a cycle with no runs to "Active", seeds test runs from the plan's members through
 * initializeTestRuns. The statistics methods tally run statuses, defect resolutions and time
 * totals, and the summary list combines them for each cycle.
 */
package com.zalviria.synapse.service.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.bean.AutomationBuildDetailOutputBean;
import com.zalviria.synapse.bean.CycleCloneOptions;
import com.zalviria.synapse.bean.DefectStatBean;
import com.zalviria.synapse.bean.JQLBugBean;
import com.zalviria.synapse.bean.JQLTestCycleBean;
import com.zalviria.synapse.bean.RunStatBean;
import com.zalviria.synapse.bean.TestCaseDetailsOutputBean;
import com.zalviria.synapse.bean.TestCycleInputBean;
import com.zalviria.synapse.bean.TestCycleOutputBean;
import com.zalviria.synapse.bean.TestCycleSummaryDisplayBean;
import com.zalviria.synapse.bean.TestPlanMemberOutputBean;
import com.zalviria.synapse.bean.TestRunInputBean;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.bean.TimeTrackBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.constant.PluginConstant;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.enums.TestRunStatusEnum;
import com.zalviria.synapse.enums.TestRunTypeEnum;
import com.zalviria.synapse.manager.JQLTestPlanManager;
import com.zalviria.synapse.manager.TestCaseManager;
import com.zalviria.synapse.manager.TestPlanManager;
import com.zalviria.synapse.manager.TestRunManager;
import com.zalviria.synapse.service.TestCycleService;
import com.zalviria.synapse.service.TestStepService;
import com.zalviria.synapse.util.PluginUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Default implementation of {@link TestCycleService}.
 */
public class DefaultTestCycleService implements TestCycleService {

	private static final Logger log = Logger.getLogger(DefaultTestCycleService.class);

	/**
	 * Holds cycle storage, lookups, validity checks, status updates, bug links and automation
	 * details; most public methods end in a call to it.
	 */
	private final TestPlanManager testplanManager;

	private final IssueManager issueManager;

	/**
	 * Resolves every error-message key used in the InvalidDataException messages thrown here.
	 */
	private final I18nHelper i18n;

	/**
	 * Supplies the configured display label for "Test Plan", which is inserted into the no-input
	 * error messages.
	 */
	private final SynapseConfig synapseConfig;

	/**
	 * Answers criteria-based queries: cycles with bugs, test cases by status, bugs, and plans by
	 * bug count.
	 */
	private final JQLTestPlanManager jqlTestPlanManager;

	/**
	 * Read only by initializeTestRuns, to copy a test case's estimate, type and details into each
	 * new run.
	 */
	private final TestCaseManager testCaseManager;

	private final TestRunManager testRunManager;

	/**
	 * Used only by getTimeTrackInfo, to get the per-test-case forecast.
	 */
	private final TestStepService testStepService;

	/**
	 * The parameter named testRunService is stored in the testRunManager field.
	 */
	public DefaultTestCycleService(TestPlanManager testplanManager, I18nHelper i18n, IssueManager issueManager,
			SynapseConfig synapseConfig, JQLTestPlanManager jqlTestPlanManager, TestRunManager testRunService,
			TestStepService testStepService, TestCaseManager testCaseManager) {
		this.testplanManager = testplanManager;
		this.i18n = i18n;
		this.issueManager = issueManager;
		this.synapseConfig = synapseConfig;
		this.jqlTestPlanManager = jqlTestPlanManager;
		this.testRunManager = testRunService;
		this.testStepService = testStepService;
		this.testCaseManager = testCaseManager;
	}

	/**
	 * Checks run in this order: the plan id is non-null, the plan issue exists, the name is
	 * non-blank, the name has no double quote, the name fits 255 characters, the environment and
	 * build fit, the name is unique, and the dates are consistent. The cycle is then persisted and
	 * its runs are seeded at once. Example: "  Sprint 1 " is trimmed to "Sprint 1" and is rejected
	 * if the plan already has "sprint 1".
	 */
	@Override
	public TestCycleOutputBean addCycle(Long tpIssueId, String name, String environment, String build, Date plannedStartDate,
			Date plannedEndDate) throws InvalidDataException {
		log.info("Adding testcycle for testplan:" + tpIssueId + " with cycle name:" + name);

		if (log.isDebugEnabled()) {
			log.debug("Received Environment :" + environment);
			log.debug("Received Build :" + build);
			log.debug("Planned Start Date :" + plannedStartDate);
			log.debug("Planned End Date :" + plannedEndDate);
		}

		if (tpIssueId != null) {
			Issue tpIssue = issueManager.getIssueObject(tpIssueId);

			if (tpIssue != null) {
				if (name != null && name.trim().length() > 0) {
					name = name.trim();
					// Length is measured after trimming, so surrounding spaces never count toward
					// the 255 limit.
					if (name.indexOf('"') >= 0) {
						log.debug("Test Cycle name contains double quotes");
						throw new InvalidDataException(
								i18n.getText("errormessage.testcycle.validation.name.quotes"));
					} else if (name.length() > 255) {
						log.debug("Test Cycle Name received is too big.  It should not exceed 255 characters");
						throw new InvalidDataException(
								i18n.getText("errormessage.testcycle.validation.name.length"));
					}

					// A blank environment is stored as null instead of an empty or whitespace
					// string. The length check only applies to a non-null, trimmed value.
					environment = ((environment == null || environment.trim().length() == 0) ? null : environment.trim());
					if (environment != null && environment.length() > 255) {
						log.debug("Environment received is too big.  It should not exceed 255 characters");
						throw new InvalidDataException(
								i18n.getText("errormessage.testcycle.validation.environment.length"));
					}

					// Build follows the same rule as environment: blank becomes null, and only the
					// trimmed value is length-checked.
					build = ((build == null || build.trim().length() == 0) ? null : build.trim());
					if (build != null && build.length() > 255) {
						log.debug("Build received is too big.  It should not exceed 255 characters");
						throw new InvalidDataException(
								i18n.getText("errormessage.testcycle.validation.build.length"));
					}

					// Compares trimmed names, ignoring case, against every existing cycle of the
					// plan, so "Regression" and " REGRESSION " collide.
					List<TestCycleOutputBean> allCycles = testplanManager.getCycles(tpIssue.getId());
					for (TestCycleOutputBean testCycleBean : allCycles) {
						if (testCycleBean.getName().trim().equalsIgnoreCase(name.trim())) {
							log.debug("Test Cycle with same name '" + name + "' already existis in the plan '"
									+ tpIssue.getSummary() + "'");
							throw new InvalidDataException(i18n.getText(
									"errormessage.testcycle.validation.invalid.name.exists", name));
						}
					}

					// Dates are only checked when an end date is given. A start date alone is
					// accepted. Equal start and end dates pass because Date.before is strict.
					if (plannedEndDate != null) {
						if (plannedStartDate == null) {
							throw new InvalidDataException(
									(i18n.getText("errormessage.testcycle.validation.startdate.none")));
						} else if (plannedEndDate.before(plannedStartDate)) {
							throw new InvalidDataException(i18n
									.getText("errormessage.testcycle.validation.enddate.lessthan.startdate"));
						}
					}

					TestCycleOutputBean testCycle = testplanManager.addCycle(tpIssue.getId(), name, environment, build,
							plannedStartDate, plannedEndDate);
					// Runs are only seeded when the persisted cycle comes back with an id;
					// otherwise the manager's result is returned as is.
					if (testCycle != null && testCycle.getID() != null) {
						log.debug("Start action received, Initializing the runs!");
						// Any InvalidDataException thrown while seeding surfaces from addCycle
						// after the cycle row has already been written by the manager.
						initializeTestRuns(testCycle.getID());
					} else {
						log.debug("Unexpected Scenario! Cycle not created");
					}
					return testCycle;
				} else {
					log.debug("NULL or Empty cycle name received!");
					throw new InvalidDataException(i18n.getText("errormessage.testcycle.validation.name"));
				}
			} else {
				log.debug("No issue object found! Invalid testplan id received");
				throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issueid", tpIssueId));
			}
		} else {
			log.debug("Testplan Issue Id received NULL!");
			throw new InvalidDataException(i18n.getText("errormessage.validation.noinput",
					synapseConfig.getPropertyValue("Test Plan")));
		}
	}

	/**
	 * Creates one test run for each member of the cycle's plan. It returns the member count, taken
	 * before any run is created, or 0 when the plan has no members. progressCycleWorkflow treats a
	 * 0 result as an error. getCycle throws for an unknown id, so a bad id reaches the caller as
	 * an InvalidDataException.
	 */
	public int initializeTestRuns(Integer cycleId) throws InvalidDataException {
		log.debug("Initializing Test Runs for Cycle with Id :" + cycleId);
		int runsCount = 0;
		TestCycleOutputBean cycleEntity = getCycle(cycleId);
		if (cycleEntity != null) {
			Issue testPlan = issueManager.getIssueObject(cycleEntity.getTpId());
			List<TestPlanMemberOutputBean> tpMembers = testplanManager.getTestPlanMembers(testPlan);
			if (tpMembers != null && tpMembers.size() > 0) {
				runsCount = tpMembers.size();
				log.debug("No. of Members found : " + tpMembers.size());
				// A single input bean is reused for every member, and reinitialize is called at
				// the start of each pass. Fields that are set only conditionally (estimate, type,
				// details, tester) depend on that call so they do not carry over from the previous
				// member.
				TestRunInputBean testRunInputBean = new TestRunInputBean();
				for (TestPlanMemberOutputBean tpMember : tpMembers) {
					TestCaseDetailsOutputBean testCaseDetailsBean = testCaseManager
							.getTestCaseDetails(tpMember.getTcId());
					testRunInputBean.reinitialize();
					testRunInputBean.setTestCaseId(tpMember.getTcId());
					testRunInputBean.setTpId(tpMember.getTpId());
					testRunInputBean.setTestCycleId(cycleEntity.getID());
					// Every run defaults to MANUAL. The type is replaced by the test case's own
					// type only when its details were found.
					testRunInputBean.setType(TestRunTypeEnum.MANUAL);
					
					testRunInputBean.setTestCaseSummary(tpMember.getTestCaseSummary());

					testRunInputBean.setDescription(tpMember.getTestCase().getDescription());

					if (testCaseDetailsBean != null) {
						testRunInputBean.setEstimate(testCaseDetailsBean.getEstimate());
						testRunInputBean.setType(testCaseDetailsBean.getType());
						testRunInputBean.setTestCaseDetailsBean(testCaseDetailsBean);
					}

					// The member's tester is copied only when it is non-blank; otherwise the run
					// gets whatever tester reinitialize leaves.
					if (StringUtils.isNotBlank(tpMember.getTesterName())) {
						testRunInputBean.setTesterUserName(tpMember.getTesterName());
					}
					testRunInputBean.setTestParamManager(null);

					testRunManager.createTestRun(testRunInputBean, false, false);
				}
			} else {
				log.debug("No members found for initialization");
			}
		} else {
			log.warn("Test Cycle Record not found with Id:" + cycleId + " Aborting initialization!");
		}

		return runsCount;
	}

	/**
	 * Applies the same name, environment, build and date rules as addCycle. The normalized values
	 * are written back into cycleBean, so the manager receives the trimmed fields and the caller's
	 * bean is changed. The uniqueness check skips the cycle being edited. If the cycle or its plan
	 * cannot be found, the uniqueness check is skipped and the final manager call decides.
	 */
	@Override
	public TestCycleOutputBean editCycle(TestCycleInputBean cycleBean) throws InvalidDataException {
		log.info("Editing testcycle with ID:" + cycleBean.getId());

		if (log.isDebugEnabled()) {
			log.debug("Received Name :" + cycleBean.getName());
			log.debug("Received Environment :" + cycleBean.getEnvironment());
			log.debug("Received Build :" + cycleBean.getBuild());
		}

		if (cycleBean.getId() != null) {
			if (StringUtils.isNotBlank(cycleBean.getName())) {
				cycleBean.setName(cycleBean.getName().trim());
				if (cycleBean.getName().indexOf('"') >= 0) {
					log.debug("Test Cycle name contains double quotes");
					throw new InvalidDataException(
							i18n.getText("errormessage.testcycle.validation.name.quotes"));
				} else if (cycleBean.getName().length() > 255) {
					log.debug("Test Cycle Name received is too big.  It should not exceed 255 characters");
					throw new InvalidDataException(
							i18n.getText("errormessage.testcycle.validation.name.length"));
				}

				// StringUtils.isNotBlank treats null, empty and whitespace-only alike, so all
				// three become null here.
				String environment = StringUtils.isNotBlank(cycleBean.getEnvironment()) ? cycleBean.getEnvironment()
						.trim() : null;
				cycleBean.setEnvironment(environment);
				if (cycleBean.getEnvironment() != null && cycleBean.getEnvironment().length() > 255) {
					log.debug("Environment received is too big.  It should not exceed 255 characters");
					throw new InvalidDataException(
							i18n.getText("errormessage.testcycle.validation.environment.length"));
				}

				String build = StringUtils.isNotBlank(cycleBean.getBuild()) ? cycleBean.getBuild().trim() : null;
				cycleBean.setBuild(build);
				if (cycleBean.getBuild() != null && cycleBean.getBuild().length() > 255) {
					log.debug("Build received is too big.  It should not exceed 255 characters");
					throw new InvalidDataException(
							i18n.getText("errormessage.testcycle.validation.build.length"));
				}

				// This lookup is only used to find the plan for the duplicate-name scan. A null
				// result is not treated as an error at this point.
				TestCycleOutputBean cycleOutputBean = testplanManager.getCycle(cycleBean.getId());
				if (cycleOutputBean != null) {
					Issue tpIssue = issueManager.getIssueObject(cycleOutputBean.getTpId());
					if (tpIssue != null) {

						List<TestCycleOutputBean> allCycles = testplanManager.getCycles(tpIssue.getId());
						for (TestCycleOutputBean testCycleBean : allCycles) {
							// Excluding the cycle's own id lets a cycle keep or re-case its
							// current name. Example: cycle 7 named "Smoke" can be renamed "SMOKE",
							// but cycle 8 cannot take that name.
							if (!testCycleBean.getID().equals(cycleBean.getId())) {
								if (testCycleBean.getName().trim().equalsIgnoreCase(cycleBean.getName().trim())) {
									log.debug("Test Cycle with same name '" + cycleBean.getName()
											+ "' already existis in the plan '" + tpIssue.getSummary() + "'");
									throw new InvalidDataException(i18n.getText(
											"errormessage.testcycle.validation.invalid.name.exists",
											cycleBean.getName()));
								}
							}
						}
					}

				}

				// Dates are checked only when an end time is given; an end time without a start
				// time is rejected, as in addCycle.
				if (cycleBean.getEndTime() != null) {
					if (cycleBean.getStartTime() == null) {
						throw new InvalidDataException(i18n.getText("errormessage.testcycle.validation.startdate.none"));
					} else if (cycleBean.getEndTime() != null && cycleBean.getEndTime().before(cycleBean.getStartTime())) {
						throw new InvalidDataException(
								i18n.getText("errormessage.testcycle.validation.enddate.lessthan.startdate"));
					}
				}

				// The manager's return value replaces the earlier lookup. A null result is
				// reported as an invalid cycle id.
				cycleOutputBean = testplanManager.editCycle(cycleBean);
				if (cycleOutputBean != null) {
					log.debug("Updated!!");
					return cycleOutputBean;
				} else {
					log.debug("Invalid cycleId received!");
					throw new InvalidDataException(i18n.getText("errormessage.testcycle.validation.invalid.cycleid",
							cycleBean.getId()));
				}
			} else {
				log.debug("NULL or Empty cycle name received!");
				throw new InvalidDataException(i18n.getText("errormessage.testcycle.validation.name"));
			}
		} else {
			log.debug("CycleId received NULL!");
			throw new InvalidDataException(i18n.getText("errormessage.testcycle.validation.no.cycleid"));
		}
	}

	
	/**
	 * Only the cycle id is checked. Test type, trigger key, application id, execution status and
	 * executor are forwarded to the manager unvalidated.
	 */
	@Override
	public TestCycleOutputBean editCycleAutomationDetail(TestCycleInputBean cycleBean) throws InvalidDataException {
		log.info("Editing testcycle with ID:" + cycleBean.getId());

		if (log.isDebugEnabled()) {
			log.debug("Received Test type :" + cycleBean.getTestType());
			log.debug("Received trigger key  :" + cycleBean.getTriggerKey());
			log.debug("Received app id :" + cycleBean.getApplicationId());
			log.debug("Received executable status :" + cycleBean.getExecutionStatus());
			log.debug("Received Executor:" + cycleBean.getExecutorId());
		}

		if (cycleBean.getId() != null) {
			return testplanManager.editCycleAutomationDetail(cycleBean);
		} else {
			log.debug("CycleId received NULL!");
			throw new InvalidDataException(i18n.getText("errormessage.testcycle.validation.no.cycleid"));
		}
	}

	/**
	 * As with editing, only a non-null cycle id is required, and every other automation field goes
	 * to the manager unchanged.
	 */
	@Override
	public TestCycleOutputBean createCycleAutomationDetail(TestCycleInputBean cycleBean) throws InvalidDataException {
		log.info("Creating testcycle with ID:" + cycleBean.getId());

		if (log.isDebugEnabled()) {
			log.debug("Received Test type :" + cycleBean.getTestType());
			log.debug("Received trigger key  :" + cycleBean.getTriggerKey());
			log.debug("Received app id :" + cycleBean.getApplicationId());
			log.debug("Received executable status :" + cycleBean.getExecutionStatus());
		}

		if (cycleBean.getId() != null) {
			return testplanManager.createCycleAutomationDetail(cycleBean);
		} else {
			log.debug("CycleId received NULL!");
			throw new InvalidDataException(i18n.getText("errormessage.testcycle.validation.no.cycleid"));
		}
	}

	/**
	 * The name is validated before the source cycle is looked up, so a bad name is reported even
	 * when the id is also unknown. Uniqueness is checked against the cycles of the source cycle's
	 * plan. The clone options are forwarded unchecked.
	 */
	@Override
	public TestCycleOutputBean cloneCycle(Integer cycleId, String name, CycleCloneOptions cloneOptions)
			throws InvalidDataException {
		log.info("Cloning testcycle with ID:" + cycleId);
		log.debug("Cloned Name :" + name);

		if (cycleId != null) {
			if (name != null && name.trim().length() > 0) {
				name = name.trim();

				if (name.indexOf('"') >= 0) {
					log.debug("Test Cycle name contains double quotes");
					throw new InvalidDataException(
							i18n.getText("errormessage.testcycle.validation.name.quotes"));
				} else if (name.length() > 255) {
					log.debug("Test Cycle Name received is too big.  It should not exceed 255 characters");
					throw new InvalidDataException(
							i18n.getText("errormessage.testcycle.validation.name.length"));
				}
			} else {
				log.debug("NULL or Empty cycle name received!");
				throw new InvalidDataException(i18n.getText("errormessage.testcycle.validation.name"));
			}

			// getCycle throws for an unknown id, so an invalid id is reported by that call's
			// message.
			TestCycleOutputBean testCycleBean = getCycle(cycleId);

			if (testCycleBean != null) {
				List<TestCycleOutputBean> allCycles = testplanManager.getCycles(testCycleBean.getTpId());

				for (TestCycleOutputBean tcb : allCycles) {
					if (tcb.getName().trim().equalsIgnoreCase(name.trim())) {
						log.debug("Test Cycle with same name '" + name + "' already existis in the plan '"
								+ testCycleBean.getTpId() + "'");
						throw new InvalidDataException(i18n.getText(
								"errormessage.testcycle.validation.invalid.name.exists", name));
					}
				}

				return testplanManager.cloneCycle(cycleId, name, cloneOptions);
			} else {
				log.debug("Invalid cycleId received!");
				throw new InvalidDataException(i18n.getText("errormessage.testcycle.validation.invalid.cycleid", cycleId));
			}
		} else {
			log.debug("CycleId received NULL!");
			throw new InvalidDataException(i18n.getText("errormessage.testcycle.validation.no.cycleid"));
		}
	}

	/**
	 * The manager's boolean result is the only way failure is detected; false is reported as an
	 * invalid cycle id.
	 */
	@Override
	public void removeCycle(Integer cycleId) throws InvalidDataException {
		log.info("Removing Cycle with Id :" + cycleId);

		if (cycleId != null) {
			boolean success = testplanManager.removeCycle(cycleId);

			if (!success) {
				log.debug("Invalid cycleId received!");
				throw new InvalidDataException(i18n.getText("errormessage.testcycle.validation.invalid.cycleid", cycleId));
			}
		} else {
			log.debug("CycleId received NULL!");
			throw new InvalidDataException(i18n.getText("errormessage.testcycle.validation.no.cycleid"));
		}
	}

	/**
	 * Never returns null: a null id and an unknown id each throw their own message. Other methods
	 * here call it purely as an existence check.
	 */
	@Override
	public TestCycleOutputBean getCycle(Integer cycleId) throws InvalidDataException {
		log.info("Retrieving the cycle for ID:" + cycleId);

		if (cycleId != null) {
			TestCycleOutputBean cycleBean = testplanManager.getCycle(cycleId);
			if (cycleBean != null) {
				log.debug("Retrieved Cycle :" + cycleBean);
				return cycleBean;
			} else {
				log.debug("Invalid Cycle Id received!");
				throw new InvalidDataException(
						i18n.getText("errormessage.testcycle.validation.invalid.cycleid", cycleId));
			}
		} else {
			log.debug("Cycle Id received NULL!");
			throw new InvalidDataException(i18n.getText("errormessage.testcycle.validation.no.cycleid"));
		}
	}

	/**
	 * The plan issue is resolved first so that the not-found message can name the plan's key. The
	 * cycle name itself is not null-checked before the manager lookup.
	 */
	@Override
	public TestCycleOutputBean getCycleByName(Long tpIssueId, String cycleName) throws InvalidDataException {
		log.info("Retrieving the cycle for name:" + cycleName + " in test plan :" + tpIssueId);

		if (tpIssueId != null) {
			Issue tpIssue = issueManager.getIssueObject(tpIssueId);
			if (tpIssue != null) {
				TestCycleOutputBean tCycleBean = testplanManager.getCycleByName(tpIssueId, cycleName);
				if (tCycleBean != null) {
					return tCycleBean;
				} else {
					log.debug("Invalid Cycle Name received :" + cycleName);
					throw new InvalidDataException(i18n.getText(
							"errormessage.testcycle.validation.invalid.cyclename", cycleName, tpIssue.getKey()));
				}
			} else {
				log.debug("No issue object found! Invalid testplan issue id received");
				throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issueid", tpIssueId));
			}
		} else {
			log.debug("Testplan Issue Id received NULL!");
			throw new InvalidDataException(i18n.getText("errormessage.validation.noinput",
					synapseConfig.getPropertyValue("Test Plan")));
		}
	}

	/**
	 * Draft cycles are removed from the list returned by getCycles through the iterator. Removing
	 * inside a for-each loop would throw ConcurrentModificationException. An empty list is
	 * returned as is.
	 */
	@Override
	public List<TestCycleOutputBean> getActiveCycles(Long tpIssueId) throws InvalidDataException {
		List<TestCycleOutputBean> testCycleBeans = getCycles(tpIssueId);

		if (testCycleBeans != null && testCycleBeans.size() > 0) {
			// Removing the Draft Cycles.
			Iterator<TestCycleOutputBean> iterator = testCycleBeans.iterator();
			while (iterator.hasNext()) {
				TestCycleOutputBean testCycle = iterator.next();
				if (testCycle.isDraft()) {
					iterator.remove();
				}
			}
		}

		return testCycleBeans;
	}

	/**
	 * Resolves the id to an issue so that a missing plan gives the invalid-issue message, then
	 * delegates to the Issue overload.
	 */
	@Override
	public List<TestCycleOutputBean> getCycles(Long tpIssueId) throws InvalidDataException {
		log.info("Retrieving the cycles for the testplan:" + tpIssueId);

		if (tpIssueId != null) {
			Issue tpIssue = issueManager.getIssueObject(tpIssueId);
			if (tpIssue != null) {
				return getCycles(tpIssue);
			} else {
				log.debug("No issue object found! Invalid testplan issue id received");
				throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issueid", tpIssueId));
			}
		} else {
			log.debug("Testplan Issue Id received NULL!");
			throw new InvalidDataException(i18n.getText("errormessage.validation.noinput",
					synapseConfig.getPropertyValue("Test Plan")));
		}
	}

	@Override
	public List<TestCycleOutputBean> getCycles(Issue tpIssue) throws InvalidDataException {
		log.info("Retrieving the cycles for the testplan:" + tpIssue);

		if (tpIssue != null) {
			return testplanManager.getCycles(tpIssue.getId());
		} else {
			log.debug("Testplan Issue received NULL!");
			throw new InvalidDataException(i18n.getText("errormessage.validation.noinput",
					synapseConfig.getPropertyValue("Test Plan")));
		}
	}

	/**
	 * Unlike getCycles, this does not check that the plan issue exists; only a null id is
	 * rejected.
	 */
	@Override
	public int getCyclesCount(Long testPlanId) throws InvalidDataException {
		log.info("Retrieving the cycles count for the testplan id:" + testPlanId);

		if (testPlanId != null) {
			return testplanManager.getCyclesCount(testPlanId);
		} else {
			log.debug("Testplan Issue received NULL!");
			throw new InvalidDataException(i18n.getText("errormessage.validation.noinput",
					synapseConfig.getPropertyValue("Test Plan")));
		}
	}

	@Override
	public List<String> getCyclesWithBugs(JQLTestCycleBean testCycleBean) throws InvalidDataException {
		log.info("Retrieving all cycle for the TestCycleBean search criteria");

		if (testCycleBean != null) {
			return jqlTestPlanManager.getCyclesWithBugs(testCycleBean);
		} else {
			log.debug("testCycleBean received NULL!");
			throw new InvalidDataException(i18n.getText("errormessage.validation.noinput",
					synapseConfig.getPropertyValue("Test Plan")));
		}
	}

	/**
	 * The plan is looked up with the String overload of IssueManager.getIssueObject, so testPlanID
	 * is treated as an issue key. Any failure from getCycleByName, including an unknown cycle
	 * name, is replaced by the generic no-input message. The JQL query then receives the plan's
	 * numeric id as a string and the stored cycle name.
	 */
	@Override
	public List<String> getTestCasesOfStatus(String testPlanID, String testCycleName, String status)
			throws InvalidDataException {
		log.info("getTestCasesOfStatus starts..");
		Issue tpIssue = issueManager.getIssueObject(testPlanID);
		if (tpIssue == null) {
			throw new InvalidDataException("Invalid Test Plan");
		}

		TestCycleOutputBean cycleOutputBean = null;
		try {
			cycleOutputBean = getCycleByName(tpIssue.getId(), testCycleName);
			log.info("cycleOutputBean.." + cycleOutputBean.getID());
		} catch (InvalidDataException e) {
			log.debug("testCycleBean received NULL!");
			throw new InvalidDataException(i18n.getText("errormessage.validation.noinput",
					synapseConfig.getPropertyValue("Test Plan")));
		}
		return jqlTestPlanManager.getTestCasesOfStatus(tpIssue.getId() + "", cycleOutputBean.getName(), status);
	}

	@Override
	public List<TestCycleOutputBean> getCycles(TestCycleInputBean testCycleBean) throws InvalidDataException {
		log.info("Retrieving all cycle for the TestCycleBean search criteria");

		if (testCycleBean != null) {
			return jqlTestPlanManager.getCycles(testCycleBean);
		} else {
			log.debug("testCycleBean received NULL!");
			throw new InvalidDataException(i18n.getText("errormessage.validation.noinput",
					synapseConfig.getPropertyValue("Test Plan")));
		}
	}

	/**
	 * Checks run in order: a non-null id, the cycle exists, the manager accepts it as valid, the
	 * action is a known action, the action maps to a known status, and the action is among those
	 * the cycle currently offers. Only after all checks pass is the status updated. Example: an
	 * action mapping to "Active" on a cycle with no runs, in a plan with three members, creates
	 * three runs and then updates the status. With no members it throws no.runs and leaves the
	 * status unchanged.
	 */
	@Override
	public void progressCycleWorkflow(Integer cycleId, String action) throws InvalidDataException {
		log.info("Update Cycle Status for cycle with Id : " + cycleId + " for received action :" + action);

		if (cycleId != null) {
			// The result is discarded; the call is made only so that an unknown id throws.
			getCycle(cycleId);
			// Validated Cycle.

			if (testplanManager.isValidTestCycle(cycleId)) {
				// The null check comes before the constant lookup, so a null action gets the
				// invalid-action message.
				if (action != null && isValidCycleAction(action)) {
					String status = getStatusForAction(action);
					log.debug("Updating with status:" + status);
					if (status != null && isValidStatus(status)) {
						if (isValidWorkflowAction(cycleId, action)) {
							if ("Active".equals(status)) {
								// Runs are seeded only when none exist yet, so re-entering
								// "Active" does not duplicate them.
								boolean hasTestRuns = hasTestRuns(cycleId);
								if (!hasTestRuns) {
									int runsCount = initializeTestRuns(cycleId);
									if (runsCount == 0) {
										throw new InvalidDataException(
												i18n.getText("errormessage.testcycle.validation.no.runs"));
									}
								}
							}
							testplanManager.updateCycleStatus(cycleId, status);
						} else {
							log.debug("Invalid Workflow action Received!");
							throw new InvalidDataException(i18n.getText(
									"errormessage.testcycle.validation.invalid.wf.action", action));
						}
					} else {
						log.debug("Invalid Status Received!");
						throw new InvalidDataException(i18n.getText(
								"errormessage.testcycle.validation.invalid.cyclestatus", status));
					}
				} else {
					log.debug("Invalid test cycle workflow action received :" + action);
					throw new InvalidDataException(i18n.getText(
							"errormessage.testcycle.validation.invalid.cycleaction", action));
				}
			} else {
				log.debug("Invalid test cycle id received : " + cycleId);
				throw new InvalidDataException(
						i18n.getText("errormessage.testcycle.validation.invalid.cycleid", cycleId));
			}
		} else {
			log.debug("Cycle Id received NULL!");
			throw new InvalidDataException(i18n.getText("errormessage.testcycle.validation.no.cycleid"));
		}
	}

	/**
	 * Plain map lookup. An unmapped action yields null, which the caller rejects through its
	 * status != null check.
	 */
	private String getStatusForAction(String action) {
		log.debug("Retrieving status for action : " + action);
		return PluginConstant.getCycleActionStatusMap().get(action);
	}

	/**
	 * Re-reads the cycle and tests the action against the actions list that the stored cycle
	 * carries. A missing cycle counts as not allowed.
	 */
	private boolean isValidWorkflowAction(Integer cycleId, String action) {
		log.debug("Checking if the received action to move is valid as per workflow:" + action + " in cycle:" + cycleId);
		TestCycleOutputBean tCycleBean = testplanManager.getCycle(cycleId);
		if (tCycleBean != null) {
			return tCycleBean.getActions().contains(action);
		}
		return false;
	}

	/**
	 * Membership test against the fixed set of cycle statuses in PluginConstant.
	 */
	private boolean isValidStatus(String status) {
		log.debug("Checking validity of cycle status :" + status);
		if (PluginConstant.getCycleStatuses().contains(status)) {
			return true;
		}
		return false;
	}

	/**
	 * Membership test against the fixed set of cycle actions in PluginConstant.
	 */
	private boolean isValidCycleAction(String action) {
		log.debug("Checking validity of cycle action :" + action);
		if (PluginConstant.getCycleActions().contains(action)) {
			return true;
		}
		return false;
	}

	/**
	 * Run statuses are tallied only for cycles in "Active" or "Completed". For any other status
	 * the new bean is returned untouched. Runs whose status matches none of the four names are not
	 * counted. Example: runs PASSED, PASSED, FAILED and one with another status give passed 2 and
	 * failed 1.
	 */
	@Override
	public RunStatBean getRunStat(Integer cycleId) throws InvalidDataException {
		log.info("Retrieving run statistics for the test cycle with id :" + cycleId);

		if (cycleId != null) {
			if (testplanManager.isValidTestCycle(cycleId)) {
				RunStatBean stat = new RunStatBean();

				TestCycleOutputBean cycle = testplanManager.getCycle(cycleId);
				if ("Active".equals(cycle.getStatus()) || "Completed".equals(cycle.getStatus())) {
					List<TestRunOutputBean> tRuns = testRunManager.getTestRunsOfCycle(cycle.getID());
					for (TestRunOutputBean tRun : tRuns) {
						if (TestRunStatusEnum.PASSED.getName().equals(tRun.getStatus())) {
							stat.incrementPassed();
						} else if (TestRunStatusEnum.FAILED.getName().equals(tRun.getStatus())) {
							stat.incrementFailed();
						} else if (TestRunStatusEnum.NOT_TESTED.getName().equals(tRun.getStatus())) {
							stat.incrementNotTested();
						} else if (TestRunStatusEnum.BLOCKED.getName().equals(tRun.getStatus())) {
							stat.incrementBlocked();
						}
					}
				}
				log.debug("Returning Run statistics : " + stat);
				return stat;
			} else {
				log.debug("Invalid test cycle id received for retreiving run statistics : " + cycleId);
				throw new InvalidDataException(
						i18n.getText("errormessage.testcycle.validation.invalid.cycleid", cycleId));
			}
		} else {
			log.debug("No test cycle id received for retreiving run statistics");
			throw new InvalidDataException(i18n.getText("errormessage.testcycle.validation.no.cycleid"));
		}
	}

	/**
	 * Each linked bug id is resolved through PluginUtil.getValidatedIssue. Ids that resolve to
	 * null are neither counted nor listed. Any non-null resolution counts as resolved. Example:
	 * three ids, one resolving to null, one resolved and one open, give two keys, resolved 1 and
	 * unresolved 1.
	 */
	@Override
	public DefectStatBean getDefectStat(Integer cycleId) throws InvalidDataException {
		log.info("Retrieving run statistics for the test cycle with id :" + cycleId);

		if (cycleId != null) {
			if (testplanManager.isValidTestCycle(cycleId)) {
				DefectStatBean stat = new DefectStatBean();
				List<String> cycleDefects = new ArrayList<String>();
				List<Long> cycleBugs = testplanManager.getCycleBugs(cycleId);
				for (Long cycleBug : cycleBugs) {
					Issue defect = PluginUtil.getValidatedIssue(cycleBug);
					if (defect != null) {
						cycleDefects.add(defect.getKey());
						if (defect.getResolution() != null) {
							stat.incrementResolved();
						} else {
							stat.incrementUnResolved();
						}
					}
				}
				stat.setCycleDefects(cycleDefects);
				log.debug("cycle defects:" + stat.getCycleDefects());
				log.debug("Returning defect statistics : " + stat);
				return stat;
			} else {
				log.debug("Invalid test cycle id received for retreiving run statistics : " + cycleId);
				throw new InvalidDataException(
						i18n.getText("errormessage.testcycle.validation.invalid.cycleid", cycleId));
			}
		} else {
			log.debug("No test cycle id received for retreiving run statistics");
			throw new InvalidDataException(i18n.getText("errormessage.testcycle.validation.no.cycleid"));
		}
	}

	/**
	 * Returns null, not an empty list, when the cycle has no bug ids, so callers must handle null.
	 * If every id fails validation, the result is an empty list.
	 */
	@Override
	public List<Issue> getDefects(Integer cycleId) throws InvalidDataException {
		log.info("Retrieving defects for the test cycle with id :" + cycleId);

		if (cycleId != null) {
			if (testplanManager.isValidTestCycle(cycleId)) {
				List<Long> bugIds = testplanManager.getCycleBugs(cycleId);
				if (bugIds != null && bugIds.size() > 0) {
					List<Issue> defects = new ArrayList<Issue>();
					for (Long id : bugIds) {
						Issue issue = PluginUtil.getValidatedIssue(id);
						if (issue != null)
							defects.add(issue);
					}

					return defects;
				}
				return null;
			} else {
				log.debug("Invalid test cycle id received for retreiving run statistics : " + cycleId);
				throw new InvalidDataException(
						i18n.getText("errormessage.testcycle.validation.invalid.cycleid", cycleId));
			}
		} else {
			log.debug("No test cycle id received for retreiving run statistics");
			throw new InvalidDataException(i18n.getText("errormessage.testcycle.validation.no.cycleid"));
		}
	}

	@Override
	public List<String> getBugs(JQLBugBean jqlBugBean) throws InvalidDataException {
		log.info("Retrieving all Bugs for the JQLBugBean search criteria");

		if (jqlBugBean != null) {
			return jqlTestPlanManager.getBugs(jqlBugBean);
		} else {
			log.debug("jqlBugBean received NULL!");
			throw new InvalidDataException(i18n.getText("errormessage.validation.noinput",
					synapseConfig.getPropertyValue("Test Plan")));
		}
	}

	/**
	 * Forwards the operator and count to the JQL manager without any checks.
	 */
	@Override
	public List<String> getTestPlanOfBugCount(String operator, int count) {
		log.info("Retrieving all Plan based on defect count search criteria");
		return jqlTestPlanManager.getTestPlanOfBugCount(operator, count);
	}

	/**
	 * Finds the cycle that a run belongs to. A null run id is rejected with the no-cycle-id
	 * message.
	 */
	@Override
	public TestCycleOutputBean getCycleId(String runID) throws InvalidDataException {
			log.info("Get Cycle ID for Run ID"+runID);
			if(runID!=null){
				return testplanManager.getCycleId(runID);
			}else {
				log.debug("No run id received for retreiving run statistics");
				throw new InvalidDataException(i18n.getText("errormessage.testcycle.validation.no.cycleid"));
			}

		}

	/**
	 * No null check here; the id goes straight to the run manager.
	 */
	@Override
	public boolean hasTestRuns(Integer cycleId) {
		log.info("Checking if there are Test Runs for Cycle:" + cycleId);
		return testRunManager.hasTestRuns(cycleId);
	}

	/**
	 * Sums estimate, effort and forecast across the cycle's runs; the labels treat these values as
	 * minutes. Null estimates and efforts add nothing. The forecast comes from each run's test
	 * case, so a test case with two runs is counted twice. With no runs, the bean is returned with
	 * nothing set.
	 */
	@Override
	public TimeTrackBean getTimeTrackInfo(Integer cycleId) throws InvalidDataException {
		TimeTrackBean timeTrackBean = new TimeTrackBean();
		List<TestRunOutputBean> testCycleMembers = testRunManager.getTestRunsOfCycle(cycleId);
		if (testCycleMembers != null && testCycleMembers.size() > 0) {
			Long estimate = Long.valueOf("0");
			Long effort = Long.valueOf("0");
			Long forecast = Long.valueOf("0");
			for (TestRunOutputBean testRunBean : testCycleMembers) {
				if (testRunBean.getEstimate() != null) {
					estimate += testRunBean.getEstimate();
				}
				effort += (testRunBean.getEffort() != null) ? testRunBean.getEffort().longValue() : 0L;
				forecast += testStepService.getForecast(testRunBean.getTestCaseId());
			}
			timeTrackBean.setEstimate(estimate);
			timeTrackBean.setEffort(effort);
			timeTrackBean.setForecast(forecast);
			timeTrackBean.setEstimateDisplayLabel(PluginUtil.convertMinuteToPrettifiedText(estimate));
			timeTrackBean.setEffortDisplayLabel(PluginUtil.convertMinuteToPrettifiedText(effort));
			timeTrackBean.setForecastDisplayLabel(PluginUtil.convertMinuteToPrettifiedText(forecast));

			// Each percentage is relative to the largest of the three totals, so the largest
			// always shows 100. Example: estimate 60, effort 30 and forecast 120 give 50, 25 and
			// 100.
			Float estPercent = 100f;
			Float effPercent = 100f;
			Float forecastPercent = 100f;
			Long greatest = estimate;
			if (forecast > greatest)
				greatest = forecast;
			if (effort > greatest)
				greatest = effort;

			// When all three totals are 0, the percentages are set to 0 instead of dividing by
			// zero, which would give NaN.
			if (greatest > 0) {
				// Each total is converted to float before dividing, so the ratio keeps its
				// fraction instead of being truncated by long division.
				estPercent = ((Float.parseFloat(String.valueOf(estimate)) / Float.parseFloat(String.valueOf(greatest))) * 100);
				effPercent = ((Float.parseFloat(String.valueOf(effort)) / Float.parseFloat(String.valueOf(greatest))) * 100);
				forecastPercent = ((Float.parseFloat(String.valueOf(forecast)) / Float.parseFloat(String
						.valueOf(greatest))) * 100);
			} else {
				estPercent = 0.0f;
				effPercent = 0.0f;
				forecastPercent = 0.0f;
			}
			timeTrackBean.setEstimatePercent(estPercent);
			timeTrackBean.setEffortPercent(effPercent);
			timeTrackBean.setForecastPercent(forecastPercent);
		}
		return timeTrackBean;
	}

	/**
	 * Here the plan is looked up by issue key, so a missing plan uses the invalid-issue-key
	 * message rather than the invalid-issue-id one.
	 */
	@Override
	public List<Integer> getCycleIds(String testPlanKey) throws InvalidDataException {
		log.info("Retrieving the cycle ids for the testplan:" + testPlanKey);

		if (testPlanKey != null) {
			Issue tpIssue = issueManager.getIssueObject(testPlanKey);
			if (tpIssue != null) {
				return testplanManager.getCycleIds(tpIssue.getId());
			} else {
				log.debug("No issue object found! Invalid testplan issue key received");
				throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issuekey", testPlanKey));
			}
		} else {
			log.debug("Testplan Issue key received NULL!");
			throw new InvalidDataException(i18n.getText("errormessage.validation.noinput",
					synapseConfig.getPropertyValue("Test Plan")));
		}
	}

	/**
	 * Never throws InvalidDataException. An invalid plan yields an empty list. For each cycle, a
	 * failure in getRunStat or getDefectStat is logged and replaced by a fresh, empty bean, so one
	 * bad cycle does not remove the others from the summary.
	 */
	@Override
	public List<TestCycleSummaryDisplayBean> getTestCycleSummaryList(Long planId) {
		log.debug("Retrieving cycle summary for plan with id :" + planId);

		List<TestCycleSummaryDisplayBean> cycleSummaryList = new ArrayList<TestCycleSummaryDisplayBean>();
		try {
			List<TestCycleOutputBean> cycles = getCycles(planId);
			for (TestCycleOutputBean cycle : cycles) {
				TestCycleSummaryDisplayBean cycleSummary = new TestCycleSummaryDisplayBean();
				cycleSummary.setCycle(cycle);

				// A fresh bean is created first so that the summary still gets a stat object when
				// the call below throws.
				RunStatBean runStat = new RunStatBean();
				try {
					runStat = getRunStat(cycle.getID());
				} catch (InvalidDataException e) {
					log.warn(e.getMessage());
				} catch (Exception e) {
					log.error(e.getMessage());
					log.debug(e.getMessage(), e);
				}
				cycleSummary.setRunStat(runStat);

				DefectStatBean defectStat = new DefectStatBean();
				try {
					defectStat = getDefectStat(cycle.getID());
				} catch (InvalidDataException e) {
					log.warn(e.getMessage());
				} catch (Exception e) {
					log.error(e.getMessage());
					log.debug(e.getMessage(), e);
				}
				cycleSummary.setDefectStat(defectStat);

				cycleSummaryList.add(cycleSummary);
			}
		} catch (InvalidDataException e) {
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);
		}

		log.debug("Returning cycle summary beans :" + cycleSummaryList);

		return cycleSummaryList;
	}

	/**
	 * A null id is rejected; otherwise the delete is left entirely to the manager.
	 */
	@Override
	public void deleteCycleAutomationDetail(Integer appBuildDetailId) throws InvalidDataException {
		if (appBuildDetailId == null) {
			log.debug("appBuildDetailId NULL!");
			throw new InvalidDataException(i18n.getText("appBuildDetailId null"));
		} else {
			testplanManager.deleteCycleAutomationDetail(appBuildDetailId);
		}
	}
	
	/**
	 * The application type is passed to the manager without any checks.
	 */
	@Override
	public List<AutomationBuildDetailOutputBean> getRunningCycleAutomationDetail(String applicationType) throws InvalidDataException {
		return testplanManager.getRunningCycleAutomationDetail(applicationType);
	}

}
