/*
 * Validates requests about test runs, run steps, linked bugs, attachments, automation steps and
 * plan statistics, then hands storage work to TestRunManager, TestPlanManager and TestCaseManager;
 * bad input is thrown as InvalidDataException with an i18n message. A status change on a run or
 * step flows into a step-to-run roll-up, then into the test case's latest/previous status and a
 * select-list custom field on its Jira issue, which is saved and reindexed. Effort updates and
 * reloads recompute the test case forecast from its non-aborted runs and store it through
 * TestStepService. Many calls act as the logged-in Jira user from ComponentAccessor, so they need
 * an authenticated request.
 */
package com.zalviria.synapse.service.impl;

import com.atlassian.core.util.InvalidDurationException;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.issue.index.IssueIndexingService;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.bean.ActiveJobOutputBean;
import com.zalviria.synapse.bean.AutomationRunStepOutputBean;
import com.zalviria.synapse.bean.CycleStatBean;
import com.zalviria.synapse.bean.DefectStatBean;
import com.zalviria.synapse.bean.RunStatBean;
import com.zalviria.synapse.bean.TestCaseDetailsOutputBean;
import com.zalviria.synapse.bean.TestCycleOutputBean;
import com.zalviria.synapse.bean.TestPlanMemberOutputBean;
import com.zalviria.synapse.bean.TestRunAttachmentOutputBean;
import com.zalviria.synapse.bean.TestRunDisplayBean;
import com.zalviria.synapse.bean.TestRunHistoryOutputBean;
import com.zalviria.synapse.bean.TestRunInputBean;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.bean.TestRunStepOutputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.constant.PluginConstant;
import com.zalviria.synapse.constant.SynapseIssueType;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.enums.AutomationRunStepEnum;
import com.zalviria.synapse.enums.TestRunStatusEnum;
import com.zalviria.synapse.enums.TestRunTypeEnum;
import com.zalviria.synapse.exception.ApplicationAccessException;
import com.zalviria.synapse.helper.AttachmentFile;
import com.zalviria.synapse.helper.AttachmentHelper;
import com.zalviria.synapse.helper.CustomFieldHelper;
import com.zalviria.synapse.manager.PermissionUtil;
import com.zalviria.synapse.manager.TestCaseManager;
import com.zalviria.synapse.manager.TestParamManager;
import com.zalviria.synapse.manager.TestPlanManager;
import com.zalviria.synapse.manager.TestRunManager;
import com.zalviria.synapse.service.ActiveJobService;
import com.zalviria.synapse.service.IntegrationService;
import com.zalviria.synapse.service.IntegrationServiceFactory;
import com.zalviria.synapse.service.TestRunService;
import com.zalviria.synapse.service.TestStepService;
import com.zalviria.synapse.util.PluginUtil;
import com.zalviria.synapse.util.comparator.IssueComparator;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Most public methods follow one pattern: reject a null id, then check that the id or issue
 * exists, logging and throwing InvalidDataException with an i18n key on each failure, and only
 * then call the manager. Checks are nested, so the first failing condition decides which message
 * the caller sees.
 */
public class DefaultTestRunService implements TestRunService {

	private static final Logger log = Logger.getLogger(
			DefaultTestRunService.class);
	
	/**
	 * Both tpManager and testPlanManager are TestPlanManager references; tpManager serves
	 * validation, cycle, history and bug lookups, while testPlanManager serves adhoc cycle
	 * creation and test plan member lookup.
	 */
	private final TestPlanManager tpManager;
	private final UserManager userManager;
	private final IssueManager issueManager;
	/**
	 * Injected helper used for the error messages thrown here; saveLatestExecutionInStatusCF
	 * builds its own per-user helper instead of using this one.
	 */
	private final I18nHelper i18n;
	
	private final SynapseConfig synapseConfig;
	private final PermissionUtil permissionUtil;
	/**
	 * Gives the IntegrationService that matches an automation app's type; used only when an
	 * automation run step is triggered.
	 */
	private final IntegrationServiceFactory integrationServiceFactory;
	/**
	 * Used only in triggerAutomationRunStep to read the executing user's id; the other methods get
	 * the user through ComponentAccessor.
	 */
	private final JiraAuthenticationContext authenticationContext;
	private final TestStepService testStepService;
	private final TestRunManager testRunManager;
	private final TestPlanManager testPlanManager;
	private final TestParamManager testParamManager;
	private final TestCaseManager testCaseManager;
    /**
     * Holds job progress as a string value under a progress key; the bulk status update reads and
     * raises that value after each run it updates.
     */
    private final ActiveJobService activeJobService;

	public DefaultTestRunService(TestPlanManager tpManager, I18nHelper i18n,
			UserManager userManager, IssueManager issueManager, 
			SynapseConfig synapseConfig, PermissionUtil permissionUtil, 
			IntegrationServiceFactory integrationServiceFactory,
			JiraAuthenticationContext authenticationContext, 
			TestStepService testStepService, TestRunManager testRunManager, 
			TestPlanManager testPlanManager, TestCaseManager testCaseManager, 
			ActiveJobService activeJobService, 
			TestParamManager testParamManager) {
		this.tpManager = tpManager;
		this.i18n = i18n;
		this.userManager = userManager;
		this.issueManager = issueManager;
		this.synapseConfig = synapseConfig;
		this.permissionUtil = permissionUtil;
		this.integrationServiceFactory = integrationServiceFactory;
        this.authenticationContext = authenticationContext;
		this.testStepService = testStepService;
		this.testRunManager = testRunManager;
		this.testPlanManager =testPlanManager;
		this.testCaseManager = testCaseManager;
		this.activeJobService = activeJobService;
		this.testParamManager = testParamManager;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TestRunOutputBean createAdhocTestRun (Long tcId, 
			String testerName) throws InvalidDataException {
		
		log.info("Creating Adhoc Test Run for the test case :" + tcId);
		
		// The test case id must be non-null and resolve to an issue; otherwise one of two
		// different InvalidDataException messages is thrown before any cycle is created.
		if (tcId != null) {
			Issue tcIssue = issueManager.getIssueObject(tcId);
			// Check for NULL
			if (tcIssue != null) {
				// A cycle is requested from createAdhocTestCycle on each call, before the input
				// bean is built, and its id becomes the cycle of the new run.
				TestCycleOutputBean testCycleBean = testPlanManager.createAdhocTestCycle();				
				
				TestRunInputBean testRunInputBean = new TestRunInputBean();
				testRunInputBean.setTestCaseId(tcId);
				testRunInputBean.setTestCycleId(testCycleBean.getID());
				testRunInputBean.setTestCaseSummary(tcIssue.getSummary());
				
				// Setting up the tester name
				testRunInputBean.setTesterUserName(ComponentAccessor.
						getJiraAuthenticationContext().getLoggedInUser()
						.getUsername());		
				
				testRunInputBean.setDescription(tcIssue.getDescription());
				testRunInputBean.setTpId(-1L);
				
				// Defaults apply when the test case has no details record: estimate 0 and type
				// MANUAL. When details exist they replace both, e.g. an estimate of 90 and an
				// automated type are copied, and the details bean is attached for createTestRun to
				// use.
				testRunInputBean.setEstimate(0L);
				testRunInputBean.setType(TestRunTypeEnum.MANUAL);
				
				// Get test case details bean if exists for this test case 
				TestCaseDetailsOutputBean testCaseDetailsBean = 
						testCaseManager.getTestCaseDetails(tcId);
				if (testCaseDetailsBean != null) {
					testRunInputBean.setEstimate(
							testCaseDetailsBean.getEstimate());
					testRunInputBean.setType(testCaseDetailsBean.getType());
					testRunInputBean.setTestCaseDetailsBean(
							testCaseDetailsBean);					
				}
				
				testRunInputBean.setTestParamManager(testParamManager);
				// Adhoc runs always pass true for the step flag and false for the last flag, while
				// plan-based runs in createTestRun pass the caller's createSteps and true.
				return testRunManager
						.createTestRun(testRunInputBean, true, false);
			} else {
				log.debug("testcaseIssue received is Invalid");
	            throw new InvalidDataException(i18n.getText(
	            		"errormessage.validation.invalid.issueid", tcId));
			}
		} else {
			log.debug("testcaseIssue argument received as NULL");
            throw new InvalidDataException(i18n.getText(
            		"errormessage.validation.noinput", synapseConfig.
            		getPropertyValue("Test Case")));
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void createTestRun(Integer tpMemberId, Integer cycleId,
			boolean createSteps) throws InvalidDataException {
		log.info("Creating Test Run for tpMember:" + tpMemberId +
				" in Cycle:" + cycleId);
		// Checks run in a fixed order: null cycle id, null member id, unknown cycle, unknown
		// member. So a call with both ids null reports the missing cycle id first.
		if (cycleId == null) {
			log.debug("NULL object received where test cycle id is expected");
            throw new InvalidDataException(i18n.getText(
            		"errormessage.testcycle.validation.no.cycleid"));
		}
		
		if (tpMemberId == null) {
			log.debug("NULL object received where testplan member id is " +
					"expected");
            throw new InvalidDataException(i18n.getText(
            		"errormessage.tpmember.validation.no.memberid"));
		}
		
		// Validate whether the test cycle id exists
		if (!tpManager.isValidTestCycle(cycleId)) {
			log.debug("Invalid test cycle id is received");
            throw new InvalidDataException(i18n.getText(
            		"errormessage.testcycle.validation.invalid.cycleid",
            		cycleId));
		}
		
		// Validate whether the testplan member id exists
		if (!tpManager.isValidTestPlanMember(tpMemberId)) {
			log.debug("Invalid testplan member id is received");
            throw new InvalidDataException(i18n.getText(
            		"errormessage.tpmember.validation.invalid.memberid",
            		tpMemberId));
		}
		
		// The member bean supplies the test case id, the plan id and the optional tester; the test
		// case issue supplies summary and description.
		TestPlanMemberOutputBean testPlanMemberBean = testPlanManager
				.getTestPlanMember(tpMemberId);				
		Issue testCase = issueManager.getIssueObject(testPlanMemberBean
				.getTcId());		
		
		TestRunInputBean testRunInputBean = new TestRunInputBean();
		testRunInputBean.setTestCaseId(testPlanMemberBean.getTcId());
		testRunInputBean.setTestCycleId(cycleId);
		testRunInputBean.setTestCaseSummary(testCase.getSummary());
		
		// A blank tester name leaves the run's tester unset rather than defaulting to the
		// logged-in user, unlike the adhoc path.
		if (StringUtils.isNotBlank(testPlanMemberBean.getTesterName())) {
			// Setting up the tester name when it's assigned in cycle
			testRunInputBean.setTesterUserName(testPlanMemberBean.
					getTesterName());	
		}
	
		testRunInputBean.setDescription(testCase.getDescription());
		
		// Same defaults as adhoc runs: estimate 0 and MANUAL until a test case details record
		// overrides them.
		testRunInputBean.setEstimate(0L);
		testRunInputBean.setType(TestRunTypeEnum.MANUAL);
		
		// Get test case details bean if exists for this test case 
		TestCaseDetailsOutputBean testCaseDetailsBean = testCaseManager.
				getTestCaseDetails(testPlanMemberBean.getTcId());
		if (testCaseDetailsBean != null) {
			testRunInputBean.setEstimate(testCaseDetailsBean.getEstimate());
			testRunInputBean.setType(testCaseDetailsBean.getType());
			testRunInputBean.setTestCaseDetailsBean(testCaseDetailsBean);
		}
		
		testRunInputBean.setTpId(testPlanMemberBean.getTpId());
		testRunInputBean.setTestParamManager(testParamManager);
		testRunManager.createTestRun(testRunInputBean, createSteps, true);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void reorderTestRun(Integer runId, Integer referenceRunId)
			throws InvalidDataException {
		log.info("Reordering Test Run :" + runId + " with reference " +
				"to Test Run:" + referenceRunId);
		// Only runId is checked here; referenceRunId, including null, is passed through for the
		// manager to interpret.
		if (runId == null) {
			log.debug("TestRunId received NULL");
            throw new InvalidDataException(i18n.getText(
            		"errormessage.testrun.validation.no.runid"));
		}
		
		testRunManager.reorderTestRun(runId, referenceRunId);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<TestRunOutputBean> getTestRuns(Integer cycleId) 
			throws InvalidDataException {
		log.info("Retrieving test runs for the cycle with id " + cycleId);
		// No existence check on the cycle is made; an unknown cycle id goes straight to the
		// manager.
		if (cycleId != null) {
			return testRunManager.getTestRunsOfCycle(cycleId);
		} else {
			log.debug("NULL object received where test cycle id is expected");
            throw new InvalidDataException(i18n.getText(
            		"errormessage.testcycle.validation.no.cycleid"));
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public TestRunOutputBean getTestRunsOfCycle(Integer cycleId, Long tcId) 
			throws InvalidDataException {

		log.info("Retrieving test runs for the cycle with id " + cycleId);
		if (cycleId != null) {
			return testRunManager.getTestRunsOfCycle(cycleId, tcId);
		} else {
			log.debug("NULL object received where test cycle id is expected");
            throw new InvalidDataException(i18n.getText(
            		"errormessage.testcycle.validation.no.cycleid"));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<TestRunOutputBean> getTestRunsOfCycle(Integer cycleId, 
			String tester) throws InvalidDataException {
		log.info("Retrieving test runs for the cycle with id " + cycleId);
		if (cycleId != null) {
			return testRunManager.getTestRunsOfCycle(cycleId, tester);
		} else {
			log.debug("NULL object received where test cycle id is expected");
            throw new InvalidDataException(i18n.getText(
            		"errormessage.testcycle.validation.no.cycleid"));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<TestRunOutputBean> getTestRunsOfCycle(Integer cycleId, 
			int pageNumber, int recordsLimit)
			throws InvalidDataException {
		log.info("Retrieving test runs for the cycle with id " + cycleId);
		if (cycleId != null) {
			// pageNumber is 1-based: page 3 with a limit of 20 starts at record (3 - 1) * 20 = 40.
			int startRecord = (pageNumber - 1) * recordsLimit;
			
			List<TestRunOutputBean> runs = 
					testRunManager.getTestRunsOfCycle(cycleId, 
							startRecord, recordsLimit);
			
			List<TestRunOutputBean> cycleRuns = 
					new ArrayList<TestRunOutputBean>();
			
			// View permission is filtered after the page is fetched, so a page can hold fewer than
			// recordsLimit runs. Runs whose test case issue is missing are kept, so the caller
			// still sees the row.
			if (runs != null && runs.size() > 0) {
				for (TestRunOutputBean testRun : runs) {
					Issue testCase = testRun.getTestCase();
					if (testCase != null) {
						if(permissionUtil.hasViewPermission(
								testCase)) {
							cycleRuns.add(testRun);
						}
					} else {
						// Testcase is not available for this run 
						// hence adding the row 
						cycleRuns.add(testRun);
					}
				}
			}
			return cycleRuns;

		} else {
			log.debug("NULL object received where test cycle id is expected");
            throw new InvalidDataException(i18n.getText(
            		"errormessage.testcycle.validation.no.cycleid"));
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<TestRunOutputBean> getTestRuns(Long tcId) 
			throws InvalidDataException {
		log.debug("Retrieving Testruns for the testcase issue with Id:" + tcId);
		
		if (tcId != null) {
			return testRunManager.getTestRuns(tcId);
			 
		} else {
			log.debug("testcaseIssue argument received as NULL");
            throw new InvalidDataException(i18n.getText(
            		"errormessage.validation.noinput", synapseConfig.
            		getPropertyValue("Test Case")));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<TestRunOutputBean> getLatestTestRunForTestCase (Long tcId, Integer runId) throws InvalidDataException {
		log.debug("Retrieving Latest Testruns for the testcase issue with Id:" + tcId);
		if (tcId != null) {
			// The test case issue must exist before the manager lookup; runId is passed unchecked
			// and is the run the manager measures "latest" against.
			Issue tcIssue = issueManager.getIssueObject(tcId);
			// Check for NULL
			if (tcIssue != null) {
				return testRunManager.getLatestTestRunForTestCase (tcId, runId);
			} else {
				log.debug("testcaseIssue received is Invalid");
				throw new InvalidDataException(i18n.getText("errormessage" +
						".validation.invalid.issueid", tcId));
			}
		} else {
			log.debug("testcaseIssue argument received as NULL");
			throw new InvalidDataException(i18n.getText(
					"errormessage.validation.noinput", synapseConfig.
					getPropertyValue("Test Case")));
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<TestRunOutputBean> getAdhocTestRuns(Long tcId)
			throws InvalidDataException {
		log.debug("Retrieving Adhoc Testruns for the testcase issue with Id:" +
				tcId);
		if (tcId != null) {
			Issue tcIssue = issueManager.getIssueObject(tcId);
			// Check for NULL
			if (tcIssue != null) {
				return testRunManager.getAdhocTestRuns(tcId);
				
			} else {
				log.debug("testcaseIssue received is Invalid");
	            throw new InvalidDataException(i18n.getText("errormessage" +
	            		".validation.invalid.issueid", tcId));
			}
		} else {
			log.debug("testcaseIssue argument received as NULL");
            throw new InvalidDataException(i18n.getText(
            		"errormessage.validation.noinput", synapseConfig.
            		getPropertyValue("Test Case")));
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Issue getTestPlanByRun(Integer runId) throws InvalidDataException {
		log.info("Retrieving test plan for the runId : " + runId);
		if (runId != null) {
			// A run id must pass isValidTestRun before the plan is looked up, so an unknown run
			// gives the invalid-run message rather than a null issue.
			if (testRunManager.isValidTestRun(runId)) {
				Long tpId = tpManager.getTestPlanByRun(runId);
				return issueManager.getIssueObject(tpId);
			} else {
				log.warn("Invalid TestRun Id received :" + runId);
	            throw new InvalidDataException(i18n.getText("errormessage." +
	            		"testrun.validation.invalid.runid", runId));
			}
		} else {
			log.debug("TestRunId received NULL");
            throw new InvalidDataException(i18n.getText("errormessage.testrun" +
            		".validation.no.runid"));			
		}
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public TestCycleOutputBean getTestCycleByRun(Integer runId) throws InvalidDataException {
		log.info("Retrieving test cycle for the runId:" + runId);
		if (runId != null) {
			// Same validation as getTestPlanByRun, but the cycle bean is returned directly from
			// tpManager without an issue lookup.
			if (testRunManager.isValidTestRun(runId)) {
				return tpManager.getCycleByTestRun(runId);
			} else {
				log.warn("Invalid TestRun Id received :" + runId);
				throw new InvalidDataException(i18n.getText("errormessage." +
						"testrun.validation.invalid.runid", runId));
			}
		} else {
			log.debug("TestRunId received NULL");
			throw new InvalidDataException(i18n.getText("errormessage.testrun" +
					".validation.no.runid"));            
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TestCycleOutputBean getTestCycleByRunStep(Integer runStepId) throws InvalidDataException {
		log.info("Retrieving test cycle for the runStepId:" + runStepId);
		if (runStepId != null) {
			// Run step ids are validated with isValidTestRunStep before tpManager resolves the
			// owning cycle.
			if (testRunManager.isValidTestRunStep(runStepId)) {
				return tpManager.getCycleByTestRunStep(runStepId);
			} else {
				log.warn("Invalid TestRunStep Id received :" + runStepId);
				throw new InvalidDataException(i18n.getText("errormessage." +
						"testrun.validation.invalid.runstepid", runStepId));
			}
		} else {
			log.debug("TestRunId received NULL");
			throw new InvalidDataException(i18n.getText("errormessage.testrun" +
					".validation.no.runstepid"));            
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Issue getTestPlanByRunStep(Integer runStepId) throws InvalidDataException {
		
		if (runStepId != null) {
			// The plan id comes from tpManager by run step and is then resolved to its issue; the
			// log text mentions an update although this is a read.
			if (testRunManager.isValidTestRunStep(runStepId)) {
				return issueManager.getIssueObject(tpManager
						.getTestPlanByRunStep(runStepId));
			} else {
				log.debug("Update failed! Invalid testrunStepId received");
	            throw new InvalidDataException(i18n.getText(
	            		"errormessage.testrun.validation.invalid.runstepid",
	            		runStepId));
			}
		 } else {
			 log.debug("RunStepId required for updating testrunstepstatus is " +
			 		"received NULL");
			 throw new InvalidDataException(i18n.getText(
					 "errormessage.testrun.validation.no.runstepid"));
		 }
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Issue getTestCaseByRun(Integer runId) throws InvalidDataException {
		log.info("Retrieving test case for the runId : " + runId);
		if (runId != null) {
			if (testRunManager.isValidTestRun(runId)) {
				Long tcId = testRunManager.getTestRun(runId).getTestCaseId();
				return issueManager.getIssueObject(tcId);
			} else {
				log.warn("Invalid TestRun Id received :" + runId);
	            throw new InvalidDataException(i18n.getText("errormessage." +
	            		"testrun.validation.invalid.runid", runId));
			}
		} else {
			log.debug("TestRunId received NULL");
            throw new InvalidDataException(i18n.getText("errormessage." +
            		"testrun.validation.no.runid"));            
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Issue getTestCaseByRunStep(Integer runStepId) throws InvalidDataException {
		
		if (runStepId != null) {
			// Same pattern as getTestPlanByRunStep, but resolving the test case id of the step's
			// run to its issue.
			if (testRunManager.isValidTestRunStep(runStepId)) {
				return issueManager.getIssueObject(tpManager
						.getTestCaseByRunStep(runStepId));
			} else {
				log.debug("Update failed! Invalid testrunStepId received");
	            throw new InvalidDataException(i18n.getText(
	            		"errormessage.testrun.validation.invalid.runstepid",
	            		runStepId));
			}
		 } else {
			 log.debug("RunStepId required for updating testrunstepstatus is " +
			 		"received NULL");
			 throw new InvalidDataException(i18n.getText(
					 "errormessage.testrun.validation.no.runstepid"));
		 }
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public TestRunOutputBean getTestRun(Integer runId) 
			throws InvalidDataException {
		log.info("Retrieving test run for the runId : " + runId);
		if (runId != null) {
			if (testRunManager.isValidTestRun(runId)) {
				// The stored run is wrapped in a TestRunDisplayBean so display-only data can be
				// added without changing the run returned by the manager.
				TestRunDisplayBean testRunDisplayBean = new TestRunDisplayBean(testRunManager.getTestRun(runId));
				
				Issue trBeanIssue = issueManager.getIssueObject(testRunDisplayBean.getTestCaseId());
				
				if (trBeanIssue != null) {
					// Defects and status of the first bean from getLatestTestRunForTestCase are
					// copied in; if the test case issue is gone or no latest run comes back, those
					// fields stay at their defaults.
					List<TestRunOutputBean> lastRun = testRunManager.getLatestTestRunForTestCase (testRunDisplayBean.getTestCaseId(), runId);
					
					if (lastRun != null && lastRun.size() > 0) {
						testRunDisplayBean.setLastRunDefects(lastRun.get(0).getDefects());
						testRunDisplayBean.setLatestStatus(lastRun.get(0).getStatus());
					}
				}
		
				return testRunDisplayBean;
			} else {
				log.warn("Invalid TestRun Id received :" + runId);
	            throw new InvalidDataException(i18n.getText("errormessage." +
	            		"testrun.validation.invalid.runid", runId));
			}
		} else {
			log.debug("TestRunId received NULL");
            throw new InvalidDataException(i18n.getText("errormessage." +
            		"testrun.validation.no.runid"));            
		}
	}
		
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ApplicationUser assignTestRun(
			Integer tRunId, String userName, boolean notification) 
					throws InvalidDataException {
		log.info("Assigning a tester:" + userName + " to the testrun ID:" + 
				tRunId);
		Long userId = null;
		
		if (tRunId != null) {		 
			// A blank user name becomes null, which means unassign: userId stays null, the manager
			// clears the tester and the method returns null.
			if (StringUtils.isBlank(userName)) {
				userName = null;
			}
			
			ApplicationUser assignedUser = null;
			if (userName != null) {
				assignedUser = userManager.getUserByName(userName);
				// An unknown user name fails here, before any change to the run.
				if (assignedUser == null) {
					log.debug("Invalid username received :" + userName);				
	                throw new InvalidDataException(i18n.getText("errormessage." +
	                		"testrun.validation.invalid.tester", userName));
				} else {
					userId = assignedUser.getId();
				}
			} 
			
            // The run id itself is not checked for existence before assignment; an unknown id goes
            // to the manager as-is.
            testRunManager.assignTestRun(tRunId, userId);
			
            // Notification goes through notifyTestRunAssignment with a one-element list, the same
            // path bulk assignment uses.
            if (notification) {
            	List<Integer> tRuns = new ArrayList<Integer>();
            	tRuns.add(tRunId);
            	notifyTestRunAssignment(tRuns);
            }
            return assignedUser;
		} else {
			log.debug("RunId required for assignment is received NULL");
			throw new InvalidDataException(i18n.getText("errormessage." +
					"testrun.validation.no.runid"));
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void deleteTestRun(Integer tRunId) throws InvalidDataException {
		log.info("Deleting a test run:" + tRunId);
		
		if (tRunId != null) {		 
			if (testRunManager.isValidTestRun(tRunId)) {
				testRunManager.deleteTestRun(tRunId);
			} else {
				log.debug("Delete failed! Invalid testrunId received");
	            throw new InvalidDataException(i18n.getText("errormessage." +
	            		"testrun.validation.invalid.runid", tRunId));
			}
		} else {
			log.debug("RunId required for deleting run is received NULL");
			throw new InvalidDataException(i18n.getText("errormessage.testrun" +
					".validation.no.runid"));
		}
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateTestRunStatus(Integer tRunId, String status) 
    		throws InvalidDataException {
        updateTestRunStatus(tRunId, status, true);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void updateTestRunStatusWithoutHistory(Integer tRunId, String status)
            throws InvalidDataException {
        updateTestRunStatus(tRunId, status, false);
    }
    
    /**
     * Common function has been used for both service method -
     * updateTestRunStatus and updateTestRunStatusWithoutHistory
     * 
     * @param tRunId
     * @param status
     * @param createHistory
     * @throws InvalidDataException
     */
    private void updateTestRunStatus(Integer tRunId, String status, boolean createHistory)
            throws InvalidDataException {
        log.info("Updating status:" + status + " to the testrun ID:" + tRunId);
        TestRunInputBean testRunInputBean;
        if (tRunId != null) {
            if (testRunManager.isValidTestRun(tRunId)) {
                // A null status becomes an empty string and others are trimmed, so " Passed "
                // matches the same way as "Passed"; the result must appear in
                // PluginConstant.getRunStatuses() or nothing is written.
                status = (status == null) ? "" : status.trim();
                if (PluginConstant.getRunStatuses().contains(status)) {
                    // Details come from getTestCaseDetails(tRunId); only when a bean comes back do
                    // the test case id and details reach the input bean, and
                    // saveLatestAndPreviousStatus depends on both.
                    TestCaseDetailsOutputBean testCaseDetailsOutputBean = testCaseManager
                            .getTestCaseDetails(tRunId);
                    testRunInputBean = new TestRunInputBean();
                    testRunInputBean.setRunId(tRunId);
                    testRunInputBean.setRunStatus(status);
                    if (testCaseDetailsOutputBean != null) {
                        testRunInputBean.setTestCaseId(testCaseDetailsOutputBean.getTcId());
                        testRunInputBean.setTestCaseDetailsBean(testCaseDetailsOutputBean);
                    }                    
                    // The executor is the logged-in user; its name and id are stored on the run as
                    // the tester and executor of this status change.
                    ApplicationUser executor = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
                    testRunInputBean.setTesterUserName(executor.getUsername());
                    testRunInputBean.setExecutorId(executor.getId());
                    
                    // The run status is persisted first, then the test case's latest/previous
                    // status and custom field, so the test case reflects the run's new value.
                    testRunManager.updateTestRunStatus(testRunInputBean, createHistory);
                    saveLatestAndPreviousStatus(testRunInputBean);
                    log.debug("TestRunStatus successfully Saved!");
                } else {
                    log.debug("Update failed! Invalid Status value received");
                    throw new InvalidDataException(i18n.getText(
                            "errormessage.testrun.validation.invalid.runstatus",
                            status));
                }
            } else {
                log.debug("Update failed! Invalid testrunId received");
                throw new InvalidDataException(i18n.getText(
                        "errormessage.testrun.validation.invalid.runid", tRunId));
            }
        } else {
            log.debug("RunId required for updating testrunstatus is received NULL");
            throw new InvalidDataException(i18n.getText(
                    "errormessage.testrun.validation.no.runid"));
        }
    }

    /**
     * Keeps a two-value status memory on the test case. For a normal status the old latest becomes
     * previous: details latest FAILED, new PASSED gives latest PASSED, previous FAILED. A reset to
     * NOT_TESTED instead restores the stored previous status as latest and clears previous: latest
     * PASSED, previous FAILED, new NOT_TESTED gives latest FAILED, previous null. With no details
     * and a NOT_TESTED reset, latest stays NOT_TESTED.
     */
    private void saveLatestAndPreviousStatus(TestRunInputBean testRunInputBean) {
        TestCaseDetailsOutputBean testCaseDetailsBean = testRunInputBean.getTestCaseDetailsBean();
        String previousStatus =TestRunStatusEnum.NOT_TESTED.getName();
        String latestStatus = testRunInputBean.getRunStatus();
        // runStatus is non-null here because both callers set it from a validated status or an
        // enum name.
        if(latestStatus.equals(TestRunStatusEnum.NOT_TESTED.getName())){
            if(testCaseDetailsBean != null && testCaseDetailsBean.getPreviousStatus() != null){
                latestStatus = testCaseDetailsBean.getPreviousStatus();
            }
            previousStatus = null;
        } else if (testCaseDetailsBean != null){
            previousStatus = testCaseDetailsBean.getLatestStatus();
        }
        testCaseManager.updateLatestAndPreviousRunStatus(latestStatus,
                previousStatus, testRunInputBean.getTestCaseId());
    	// Save Latest Execution in Select List (Single Choice) Custom Field
    	saveLatestExecutionInStatusCF(testRunInputBean.getTestCaseId(), 
    			latestStatus);
    }

	/**
	 * Writes the latest run status into the test case issue's single-choice select custom field,
	 * then saves and reindexes the issue. A null tcId or a missing issue ends the method without
	 * any write.
	 */
	private void saveLatestExecutionInStatusCF(Long tcId, String status) {
		log.debug("saveLatestExecutionInStatusCF starts.. Status:" + status + 
				" and tcId : " + tcId);
		if (tcId != null) {
			MutableIssue testCaseIssue = issueManager.getIssueObject(tcId);
			
			if (testCaseIssue == null) {
				return;
			}
		
    		ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
    		// This local helper shadows the injected field and uses the logged-in user's locale,
    		// so the custom field name and option text are looked up in that user's language.
    		I18nHelper i18n = ComponentAccessor.getI18nHelperFactory().getInstance(user);
    		CustomField cf = CustomFieldHelper.getCustomFieldByName(i18n.getText(
    				"synapse.latest.execution.status.customfield.name"), testCaseIssue);
    		if (cf != null) {
    			log.debug("CustomField " + cf.getName());
    			// A status known to TestRunStatusEnum is replaced by its i18n key; any other is
    			// turned into a key by prefixing its lower-cased text. The key is then translated
    			// and used as the option value.
    			TestRunStatusEnum statusEnum = TestRunStatusEnum.getEnum(status);
    			if (statusEnum != null) {
    				status = statusEnum.getKey();
    			} else {
    				status = "synapse.status.testrun." + status.toLowerCase();
    			}
    			
    			testCaseIssue = CustomFieldHelper.setSelectListSingleChoice(i18n.getText(status), cf, testCaseIssue);
    		}
	    	
    		// The issue is saved even when the custom field is not found; the ISSUE_UPDATED event
    		// is dispatched and the final argument asks Jira to send mail.
    		Issue issue = issueManager.updateIssue(user, testCaseIssue, EventDispatchOption.ISSUE_UPDATED, true);
	    	try {
	    		ComponentAccessor
	    				.getComponent(IssueIndexingService.class)
	    				.reIndex(issue);
	    	} catch (IndexException e) {
	    		log.debug(e.getMessage(), e);
	    	}
		}
    	log.debug("saveLatestExecutionInStatusCF ends.. ");		
	}
    
    /**
	 * {@inheritDoc}
	 */
	@Override
	public void updateTestRunStatus(String progressKey, List<Integer> tRunIds,
			String status) throws InvalidDataException {

		// Validation for valid run id
		if (tRunIds != null && tRunIds.size() > 0) {
			// Every id is validated before any status changes, so one invalid id anywhere aborts
			// the whole batch with nothing updated.
			for (Integer tRunId : tRunIds) {
				if (!testRunManager.isValidTestRun(tRunId)) {
					log.debug("Update failed! Invalid testrunId received");
					throw new InvalidDataException(
							i18n.getText("errormessage.testrun"
									+ ".validation.invalid.runid", 
									tRunId));
					}
				}
		} 
		
		// Each run adds 1/n of progress: with 4 runs each adds 0.25. Progress grows by re-reading
		// the job's value after each run, so the job must be started by the caller.
		float progressUnit = 0.1f;
		if (tRunIds.size() > 0) {
			progressUnit = 1f / tRunIds.size();
		}

		for (Integer runId : tRunIds) {
			updateTestRunStatus(runId, status, true);
			ActiveJobOutputBean job = activeJobService
					.getJobDetails(progressKey);
			
			if (job != null) {
				String value = job.getValue();
				
				// A blank job value leaves progress untouched; a non-blank value must parse as a
				// float.
				if (StringUtils.isNotBlank(value)) {
					float prgValue = Float.valueOf(value);
					prgValue = prgValue + progressUnit;
					
					// Float rounding can push the sum slightly past 1, so it is capped at 1.
					if(prgValue > 1) {
						prgValue = 1f;
					}
					activeJobService.updateValueForGivenKey(progressKey,
							String.valueOf(prgValue));
				}
			}
		}

	}
	
    /**
     * {@inheritDoc}
     */
	@Override
	public void addTestRunBugWithoutHistory(Integer tRunId, Long issueId,
			String remarks) throws InvalidDataException {
		addTestRunBug(tRunId, issueId, remarks, false);
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public void addTestRunBug(Integer tRunId, Long issueId, String remarks)
            throws InvalidDataException {
    	addTestRunBug(tRunId, issueId, remarks, true);
    }
    
    /**
     * Shared by the public history and no-history variants. The bug issue must exist, be one of
     * the configured Bug issue types, and be viewable by the current user; each failure has its
     * own message and stops before linking.
     */
    private void addTestRunBug(Integer tRunId, Long issueId, String remarks, boolean createHistory)
            throws InvalidDataException {
        log.info("Adding Bug with id :" + issueId + " to testrun with id:" + tRunId);
        if (tRunId != null) {
            if (issueId != null) {
                Issue issue = issueManager.getIssueObject(issueId);
                if (issue != null) {
                    // Issue type membership is checked against the ids configured for "Bug", while
                    // the error message lists the configured BUG names.
                    if (synapseConfig.getIssueTypeIds("Bug").contains(issue.getIssueType().getId())) {
                        if (permissionUtil.hasViewPermission(issue)) {
                            testRunManager.addTestRunBug(tRunId, issue, remarks, createHistory,
                                    ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
                        } else { // Permission denied
                            log.debug("Permission Violation! User does not have view permission on issue:" + issue.getKey());
                            throw new InvalidDataException(i18n.getText("synapse.common.message.permission.error",
                                    issue.getKey()));
                        }
                    } else { // Wrong issue type
                        log.debug("Invalid Bug type received");
                        throw new InvalidDataException(i18n.getText("errormessage.validation" +
                                ".invalid.issuetype", issue.getKey(),
                                synapseConfig.getPropertyValues(SynapseIssueType.BUG.getKey()).toString()));
                    }
                        
                } else {
                    log.debug("Invalid issueId received");
                    throw new InvalidDataException(i18n.getText(
                            "errormessage.validation.invalid.issueid", issueId));
                }
            } else {
                log.debug("IssueId received NULL");
                throw new InvalidDataException(i18n.getText("errormessage." +
                        "testrun.validation.buglink.noissueid"));           
            }
        } else {
            log.debug("TestRunId received NULL");
            throw new InvalidDataException(i18n.getText("errormessage." +
                    "testrun.validation.no.runid"));           
        }       
    }
    
    /**
	 * {@inheritDoc}
	 */
	@Override
	public void deleteTestRunBug(Integer tRunId, Integer runIterationId, Long issueId)
			throws InvalidDataException {
		log.info("Deleting Bug link with Issue id :" + issueId + " to testrun with id:" + tRunId);

		if (tRunId != null) {
			if (issueId != null) {
				Issue issue = issueManager.getIssueObject(issueId);
				if (issue != null) {
					// Unlike linking, removal only checks that the issue exists; neither issue
					// type nor view permission is checked, and the run id is not validated here.
					testRunManager.deleteTestRunBug(tRunId, runIterationId, issue, ComponentAccessor
							.getJiraAuthenticationContext().getLoggedInUser());
				} else {
					// Invalid Issue received
					log.debug("Invalid issueId received");
					throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issueid",
							issueId));
				}

			} else {
				log.debug("IssueId received NULL");
				throw new InvalidDataException(i18n.getText("errormessage."
						+ "testrun.validation.buglink.delete.noissueid"));
			}
		} else {
			log.debug("TestRunId received NULL");
			throw new InvalidDataException(i18n.getText("errormessage."
					+ "testrun.validation.no.runid"));
		}		
	}
	
    /**
     * {@inheritDoc}
     */
    @Override
    public void addTestRunStepBug(Integer tRunStepId, Long issueId, String remarks)
            throws InvalidDataException {
        log.info("Adding Bug with id :" + issueId + " to testrunstep with id:" + tRunStepId);
        if (tRunStepId != null) {
            if (issueId != null) {
                Issue issue = issueManager.getIssueObject(issueId);
                if (issue != null) {
                    // Same three checks as run bug linking; the step link records no history flag
                    // and always uses the logged-in user.
                    if (synapseConfig.getIssueTypeIds("Bug").contains(issue.getIssueType().getId())) {
                        if (permissionUtil.hasViewPermission(issue)) {
                            testRunManager.addTestRunStepBug(tRunStepId, issue, remarks, ComponentAccessor
                                    .getJiraAuthenticationContext().getLoggedInUser());
                        } else { // Permission denied
                            log.debug("Permission Violation! User does not have view permission on issue:" + issue.getKey());
                            throw new InvalidDataException(i18n.getText("synapse.common.message.permission.error",
                                    issue.getKey()));
                        }
                    } else { // Wrong issue type
                        log.debug("Invalid Bug type received");
                        throw new InvalidDataException(i18n.getText("errormessage.validation" +
                                ".invalid.issuetype", issue.getKey(),
                                synapseConfig.getPropertyValues(SynapseIssueType.BUG.getKey()).toString()));
                    }
                        
                } else {
                    log.debug("Invalid issueId received");
                    throw new InvalidDataException(i18n.getText(
                            "errormessage.validation.invalid.issueid", issueId));
                }
            } else {
                log.debug("IssueId received NULL");
                throw new InvalidDataException(i18n.getText("errormessage." +
                        "testrun.validation.buglink.noissueid"));           
            }
        } else {
            log.debug("TestRunStepId received NULL");
            throw new InvalidDataException(i18n.getText("errormessage." +
                    "testrun.validation.no.runstepid"));           
        }       
    }
    
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void deleteTestRunStepBug(Integer tRunStepId, Integer runIterationId, Long issueId)
			throws InvalidDataException {
		log.info("Deleting Bug link with issue id :" + issueId + " to testrunstep with id:" + tRunStepId);

		if (tRunStepId != null) {
			if (issueId != null) {
				Issue issue = issueManager.getIssueObject(issueId);
				if (issue != null) {
					// Only existence of the issue is checked before the step bug link is removed.
					testRunManager.deleteTestRunStepBug(tRunStepId, issue, ComponentAccessor
							.getJiraAuthenticationContext().getLoggedInUser());
				} else {
					// Invalid Issue received
					log.debug("Invalid issueId received");
					throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issueid",
							issueId));
				}

			} else {
				log.debug("IssueId received NULL");
				throw new InvalidDataException(i18n.getText("errormessage."
						+ "testrun.validation.buglink.delete.noissueid"));
			}
		} else {
			log.debug("TestRunStepId received NULL");
			throw new InvalidDataException(i18n.getText("errormessage."
					+ "testrun.validation.no.runstepid"));
		}		
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public void updateTestRunStepStatus(Integer tRunStepId, String status) 
			throws InvalidDataException {
		updateTestRunStepStatus(tRunStepId, status, true);
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public void updateTestRunStepStatusWithoutHistory(Integer tRunStepId,
			String status) throws InvalidDataException {
		updateTestRunStepStatus(tRunStepId, status, false);
	}
    
	/**
	 * Updates one step and derives the owning run's status from all of its steps. The step status
	 * is validated like a run status; the run is then rewritten only when the derived status
	 * differs from its current one, so unchanged runs get no extra history entry.
	 */
	private void updateTestRunStepStatus(Integer tRunStepId, String status, boolean createHistory)
			throws InvalidDataException {
		log.info("Updating status:" + status + " to the testrunstep ID:"
				+ tRunStepId);		
		if (tRunStepId != null) {
			if (testRunManager.isValidTestRunStep(tRunStepId)) {
				status = (status == null) ? "" : status.trim();
				if (PluginConstant.getRunStatuses().contains(status)) {
					// The step's status is saved before the steps are re-read, so the roll-up
					// below sees the new value.
					testRunManager.updateTestRunStepStatus(tRunStepId, status);
					TestRunStepOutputBean tRunStepBean = 
							testRunManager.getTestRunStep(tRunStepId);
					Collection<TestRunStepOutputBean> testSteps = 
							testRunManager.getTestRunSteps(tRunStepBean.getTestRunId());
					
					boolean 	failedFound 	= false, 
								blockedFound 	= false, 
								untestedFound 	= false;
					
					int naCount 		= 0,
						passedCount 	= 0;
					
					// Step statuses are matched case-insensitively. A FAILED step ends the loop at
					// once, leaving later counters incomplete, which is harmless because FAILED
					// outranks every other case.
					for (TestRunStepOutputBean testRunStepBean : testSteps) {
						if ( TestRunStatusEnum.FAILED.
								getName().equalsIgnoreCase(testRunStepBean.getStatus()) ) {
							failedFound = true;
							break;
						}
						
						if ( TestRunStatusEnum.BLOCKED.
								getName().equalsIgnoreCase(testRunStepBean.getStatus())) {
							blockedFound = true;							
						}
						
						if ( TestRunStatusEnum.NOT_TESTED.
								getName().equalsIgnoreCase(testRunStepBean.getStatus())) {
							untestedFound = true;							
						}
						
						if ( TestRunStatusEnum.NOT_APPLICABLE.
								getName().equalsIgnoreCase(testRunStepBean.getStatus())) {
							naCount++;							
						}
						
						if ( TestRunStatusEnum.PASSED.
								getName().equalsIgnoreCase(testRunStepBean.getStatus())) {
							passedCount++;							
						}						
					}
					
					TestRunOutputBean testRunOutputBean = testRunManager.getTestRun(tRunStepBean.getTestRunId());
					TestRunInputBean testRunInputBean = new TestRunInputBean();
					testRunInputBean.setRunId(testRunOutputBean.getID());
					testRunInputBean.setTestCaseId(testRunOutputBean.getTestCaseId());					
					ApplicationUser executor = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
					testRunInputBean.setTesterUserName(executor.getUsername());
					testRunInputBean.setExecutorId(executor.getId());
					
					// Details are fetched with the run id, and the step's iteration id is set so
					// the manager can tie the run status change to that iteration.
					TestCaseDetailsOutputBean testCaseDetailsOutputBean = testCaseManager.getTestCaseDetails(testRunOutputBean.getID());
					testRunInputBean.setTestCaseDetailsBean(testCaseDetailsOutputBean);
					testRunInputBean.setTestRunIterationId(tRunStepBean.getTestRunIteration().getId());
					
					// Priority is FAILED, then BLOCKED, then NOT_TESTED, then PASSED or
					// NOT_APPLICABLE. Steps [PASSED, BLOCKED, NOT_TESTED] give BLOCKED. The run's
					// current status is compared case-sensitively, unlike the step matching above.
					if (failedFound) {
						// Update run with failed status 
						if (!testRunOutputBean.getStatus().equals(TestRunStatusEnum.FAILED.getName())) {
							testRunInputBean.setRunStatus(TestRunStatusEnum.FAILED.getName());
							testRunManager.updateTestRunStatus(testRunInputBean, createHistory);
							saveLatestAndPreviousStatus(testRunInputBean);
						}
					} else {
						if (blockedFound) {								
							// Update run with blocked
							if (!testRunOutputBean.getStatus().equals(TestRunStatusEnum.BLOCKED.getName())) {
								testRunInputBean.setRunStatus(TestRunStatusEnum.BLOCKED.getName());
								testRunManager.updateTestRunStatus(testRunInputBean, createHistory);
								saveLatestAndPreviousStatus(testRunInputBean);
							}
						} else {
							if (untestedFound) {
								// Update test run with Not Tested
								if (!testRunOutputBean.getStatus().equals(TestRunStatusEnum.NOT_TESTED.getName())) {
									testRunInputBean.setRunStatus(TestRunStatusEnum.NOT_TESTED.getName());
									testRunManager.updateTestRunStatus(testRunInputBean, createHistory);
									saveLatestAndPreviousStatus(testRunInputBean);
								}
							} else {
								// Passed or Not Applicable 
								if (passedCount > 0) {
									if (testSteps.size() == (naCount + passedCount)) {
										if (!testRunOutputBean.getStatus().equals(TestRunStatusEnum.PASSED.getName())) {
											testRunInputBean.setRunStatus(TestRunStatusEnum.PASSED.getName());
											testRunManager.updateTestRunStatus(testRunInputBean, createHistory);
											saveLatestAndPreviousStatus(testRunInputBean);
										}
									}
								} else {
									// With no passed steps, the run becomes NOT_APPLICABLE only
									// when every step is N/A, e.g. [N/A, N/A]. If no steps come
									// back at all, 0 equals 0 and this branch is taken.
									if (testSteps.size() == naCount) {
										if (!testRunOutputBean.getStatus().equals(TestRunStatusEnum.NOT_APPLICABLE.getName())) {
											testRunInputBean.setRunStatus(TestRunStatusEnum.NOT_APPLICABLE.getName());
											testRunManager.updateTestRunStatus(testRunInputBean, createHistory);
											saveLatestAndPreviousStatus(testRunInputBean);
										}										
									}
								}
							}
						}
					}
					
				} else {
					log.debug("Update failed! Invalid Status value " + 
							"received");
					throw new InvalidDataException(i18n.getText("errormess" +
							"age.testrun.validation.invalid.runstatus", 
							status));
				}
			} else {
				log.debug("Update failed! Invalid testrunStepId received");
				throw new InvalidDataException(i18n.getText("errormessage." +
						"testrun.validation.invalid.runstepid", tRunStepId));
			}
		} else {
			log.debug("RunStepId required for updating testrunstepstatus is " +
					"received NULL");
			throw new InvalidDataException(i18n.getText("errormessage.test" +
					"run.validation.no.runstepid"));
		}		
	}
	
	/**
     * {@inheritDoc}
     */
	@Override
	public void updateTestRunStepStatus(List<Integer> tRunStepIds, String status) 
			throws InvalidDataException {
		log.info("Processing bulk status updates for the test run steps : " + tRunStepIds);
		
		// A null or empty list is rejected outright, unlike the bulk run update, which has no such
		// branch.
		if (tRunStepIds != null && tRunStepIds.size() > 0) {
			// All ids are validated first, so an invalid id aborts before any step changes. An
			// invalid status also fails on the first id before its write, because the status is
			// checked before the step is saved.
			for (Integer tRunStepId : tRunStepIds) {
				if (!testRunManager.isValidTestRunStep(tRunStepId)) {
					log.debug("Update failed! Invalid testrunStepId received");
					throw new InvalidDataException(
							i18n.getText("errormessage.testrun"
									+ ".validation.invalid.runstepid", 
									tRunStepId));
					}
				}
			
			for (Integer tRunStepId : tRunStepIds) {
				// Each step goes through the full roll-up with history, so steps of one run
				// re-derive that run's status once per step.
				updateTestRunStepStatus(tRunStepId, status, true);
			}			
		} else {
			log.debug("No TestRunStepIds received");
			throw new InvalidDataException(i18n.getText("errormessage.test" +
					"run.validation.no.runstepid"));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String updateTestRunStepResult(
			Integer tRunStepId, String actualResult) 
					throws InvalidDataException {
		log.info("Updating actual result of the test run step with id:" + 
				tRunStepId);
		if (tRunStepId != null) {
			if (testRunManager.isValidTestRunStep(tRunStepId)) {
				return testRunManager.updateTestRunStepResult(tRunStepId, 
						actualResult);
			} else {
				log.debug("Invalid TestRunStep Id received!");
				throw new InvalidDataException(i18n.getText("errormessage." +
						"testrun.validation.invalid.runstepid", tRunStepId));
			}
		} else {
			log.debug("No TestRunStep Id received!");
			throw new InvalidDataException(i18n.getText("errormessage." +
					"testrun.validation.no.runstepid"));
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String updateTestRunComment(
			Integer tRunId, String comment) 
					throws InvalidDataException {
		log.info("Updating Testrun Comment for test run with Id :" + 
				tRunId);
		if (tRunId != null) {
			if (testRunManager.isValidTestRun(tRunId)) {
				return testRunManager.updateTestRunComment(tRunId, 
						comment);
			} else {
				log.debug("Invalid TestRun Id received!");
				throw new InvalidDataException(i18n.getText(
						"errormessage.testrun.validation.invalid.runid", tRunId));
			}
		} else {
			log.debug("No TestRun Id received!");
			throw new InvalidDataException(i18n.getText("errormessage." +
					"testrun.validation.no.runid"));
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Long updateTestRunEffort(
			Integer tRunId, String effort) 
					throws InvalidDataException {
		log.info("Updating Testrun Effort test run with Id :" + 
				tRunId);
		if (tRunId != null) {
			if (testRunManager.isValidTestRun(tRunId)) {
				try {
					// Effort text in prettified form is converted to minutes by PluginUtil;
					// unparsable text raises InvalidDurationException, which is mapped to the
					// time-format message.
					Long updatedEffort = 
							testRunManager.updateTestRunEffort(tRunId, PluginUtil.convertPrettifiedTextToMinute(effort));
					
					TestRunOutputBean testRunBean = 
							testRunManager.getTestRun(tRunId);
					// The effort is saved before the forecast is computed, so the new value is
					// included in the average written back to the test case.
					Long forecast = calculateForecast(testRunBean.getTestCaseId());
					testStepService.updateTestCaseForecast(testRunBean.getTestCaseId(), forecast);
					
					return updatedEffort;
				} catch (InvalidDurationException e) {
					log.debug("Invalid TestRun Id received!");
					throw new InvalidDataException(i18n.getText(
							"synapse.time.track.error.format", tRunId));
				}
			} else {
				log.debug("Invalid TestRun Id received!");
				throw new InvalidDataException(i18n.getText(
						"errormessage.testrun.validation.invalid.runid", tRunId));
			}
		} else {
			log.debug("No TestRun Id received!");
			throw new InvalidDataException(i18n.getText("errormessage." +
					"testrun.validation.no.runid"));
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<Long> getExclusionIssueList(Long id, String type) {
		log.debug("Getting exclusion list for id :" + id + " or type :" + type);
		
		// id = runId (or) runStepId
		// type = run or step
		switch (type) {
			case "Run":
				return testRunManager.getTestRunBugIdsExcludingStepBugs(id.intValue());
			case "Step":
				return testRunManager.getTestRunStepBugIds(id.intValue());
			default:
				return null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RunStatBean getRunStatForTestPlan(Long planId) 
			throws InvalidDataException {
		log.info("Retrieving run statistics for the test plan with id :" + 
				planId);
		if (planId != null) {
			// Valid passed test plan id or not 
			Issue tpIssue = issueManager.getIssueObject(planId);
		
			if (tpIssue != null) {
				List<TestCycleOutputBean> cycles = 
						tpManager.getCycles(tpIssue.getId());
				
				// Construction of return bean
				RunStatBean stat = new RunStatBean();
				for (TestCycleOutputBean cycle : cycles) {
					// We menction only run statistics which is taken from Active 
					// and completed cycles of the test plan but not from draft 
					// or aborted cycles
					if ("Active".equals(cycle.getStatus()) || 
							"Completed".equals(cycle.getStatus())) {
						List<TestRunOutputBean> tRuns = 
								testRunManager.getTestRunsOfCycle(cycle.getID());
						// Runs are counted by exact status name into four buckets; any other
						// status, such as NOT_APPLICABLE, is not counted at all.
						for (TestRunOutputBean tRun : tRuns) {
							if (TestRunStatusEnum.PASSED.getName().
									equals(tRun.getStatus())) {
								stat.incrementPassed();
							} else if (TestRunStatusEnum.FAILED.getName().
									equals(tRun.getStatus())) {
								stat.incrementFailed();
							} else if (TestRunStatusEnum.NOT_TESTED.getName().
									equals(tRun.getStatus())) {
								stat.incrementNotTested();
							} else if (TestRunStatusEnum.BLOCKED.getName().
									equals(tRun.getStatus())) {
								stat.incrementBlocked();
							}
						}
					}
				}
				
				log.debug("Returning Run Statistics : " + stat);
				return stat;
			} else {
				log.debug("Invalid test plan id received for retreiving run " +
						"statistics : " + planId);
	            throw new InvalidDataException(i18n.getText("errormessage." +
	            		"validation.invalid.issueid", planId));
			}
		} else {
			log.debug("No test plan id received for retreiving run statistics");
            throw new InvalidDataException(i18n.getText("errormessage." +
            		"validation.noinput", synapseConfig.getPropertyValue(
            		"Test Plan")));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DefectStatBean getDefectStatForTestPlan(Long planId) 
			throws InvalidDataException {

		log.info("Retrieving defect statistics for the test plan with id :" + 
				planId);
		if (planId != null) {
			// Valid passed test plan id or not 
			Issue tpIssue = issueManager.getIssueObject(planId);
			
			// Keys of defects already counted in earlier cycles; a defect found in several cycles
			// is counted once toward resolved or unresolved, by its resolution at read time.
			List<String> planDefects = new ArrayList<>();
		
			if (tpIssue != null) {
				List<TestCycleOutputBean> cycles = 
						tpManager.getCycles(tpIssue.getId());
				
				// Construction of return bean
				DefectStatBean stat = new DefectStatBean();
				for (TestCycleOutputBean cycle : cycles) {
					List<Long> cycleBugs = tpManager.getCycleBugs(cycle.getID());
					
					// Copying into a HashSet removes duplicate bug ids within one cycle; the
					// iteration order of the resulting list follows the set, not the original
					// order.
					Set<Long> tmpSet = new HashSet<>(cycleBugs);
					List<Long> tmpcycleBugs = new ArrayList<>(tmpSet);
					
					List<String> defects = new ArrayList<>();
					for(Long cycleBug : tmpcycleBugs) {												
						// Ids that do not resolve through getValidatedIssue are skipped and
						// neither counted nor listed.
						Issue defect = PluginUtil.getValidatedIssue(cycleBug);
						if (defect != null) {
							defects.add(defect.getKey());
							if (defect.getResolution() != null) {	
								// Count only the defect which has not been counted in earlier cycles
								if (!planDefects.contains(defect.getKey())) {
									stat.incrementResolved();
								}
							} else {
								// Count only the defect which has not been counted in earlier cycles
								if (!planDefects.contains(defect.getKey())) {
									stat.incrementUnResolved();
								}
							}
						}
					}					
					stat.setCycleDefects(defects);
					// Keys are appended per cycle without removing repeats, so cycles with bugs
					// {A, B} and {B, C} count three defects but leave planDefects as [A, B, B, C].
					planDefects.addAll(defects);
				}
				stat.setPlanDefects(planDefects);
				
				log.debug("planDefects : " + stat.getPlanDefects());
				
				log.debug("Returning defect statistics : " + stat);
				return stat;
			} else {
				log.debug("Invalid test plan id received for retreiving defect " +
						"statistics : " + planId);
	            throw new InvalidDataException(i18n.getText("errormessage." +
	            		"validation.invalid.issueid", planId));
			}
		} else {
			log.debug("No test plan id received for retreiving defect statistics");
            throw new InvalidDataException(i18n.getText("errormessage." +
            		"validation.noinput", synapseConfig.getPropertyValue(
            		"Test Plan")));
		}

	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public CycleStatBean getCycleStatForTestPlan(Long planId) 
			throws InvalidDataException {
		log.info("Retrieving cycle statistics for the test plan with id :" + 
				planId);
		if (planId != null) {
			// Valid passed test plan id or not 
			Issue tpIssue = issueManager.getIssueObject(planId);
			
			if (tpIssue != null) {
				List<TestCycleOutputBean> cycles = 
						tpManager.getCycles(tpIssue.getId());
				
				// Construction of return bean
				CycleStatBean stat = new CycleStatBean();
				for (TestCycleOutputBean cycle : cycles) {
					// Cycle statuses are matched as exact strings; any other value falls through
					// uncounted.
					if ("Draft".equals(cycle.getStatus())) {
						stat.incrementDraft();
					} else if ("Active".equals(cycle.getStatus())) {
						stat.incrementActive();
					} else if ("Completed".equals(cycle.getStatus())) {
						stat.incrementCompleted();
					} else if ("Aborted".equals(cycle.getStatus())) {
						stat.incrementAborted();
					}
				}
				
				log.debug("Returning cycle stat :" + stat);
				return stat;
			} else {
				log.debug("Invalid test plan id received for retreiving cycle " +
						"statistics : " + planId);
	            throw new InvalidDataException(i18n.getText("errormessage." +
	            		"validation.invalid.issueid", planId));
			}
		} else {
			log.debug("No test plan id received for retreiving cycle statistics");
            throw new InvalidDataException(i18n.getText("errormessage." +
            		"validation.noinput", synapseConfig.getPropertyValue(
            		"Test Plan")));
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<TestRunHistoryOutputBean> getExecutionHistory(Long projectId, Integer days) 
			throws InvalidDataException {
		log.info("Retreiving execution history for the last " + days + 
				" days for project :" + projectId);
		
		try {
			// The empty default is immutable, so callers must copy the result before adding to it.
			List<TestRunHistoryOutputBean> executionHistoryBeans = 
					Collections.emptyList(); // if none available
			
			List<TestRunHistoryOutputBean> historyBeans = 
					tpManager.getExecutionHistory(days);
	
			if (historyBeans != null && historyBeans.size() > 0) {
				// Creating a array list on the no of elements of history beans
				executionHistoryBeans = new ArrayList<TestRunHistoryOutputBean>(
						historyBeans.size());
				
				// Filter out the data for the given project
				for (TestRunHistoryOutputBean testRunHistoryOutputBean : historyBeans) {
					// Each entry is kept only if its cycle's test plan resolves to an issue and,
					// when projectId is given, belongs to that project; a null projectId keeps
					// entries from all projects.
					Issue testPlan = PluginUtil.getValidatedIssue(
							testRunHistoryOutputBean.getTestRun().getCycle().getTpId());
					if (testPlan != null) {
						// Skip the project param to get all projects
						if (projectId == null || testPlan.getProjectId().equals(projectId)) {
							executionHistoryBeans.add(testRunHistoryOutputBean);
						}						
					}
				}			
			}
			return executionHistoryBeans;
		} catch (RuntimeException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			throw new InvalidDataException(e.getMessage());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<TestRunHistoryOutputBean> getDefectHistory(Long projectId, 
			Integer days) throws InvalidDataException {
		log.info("Retreiving defect history for the last " + days + " days for project :" + projectId);
		
		try {
			List<TestRunHistoryOutputBean> defectHistoryBeans = 
					Collections.emptyList(); // if none available
			
			List<TestRunHistoryOutputBean> historyBeans = 
					tpManager.getDefectHistory(days);
	
			if (historyBeans != null && historyBeans.size() > 0) {
				// Creating a array list that has the maximum no of elements of history beans
				defectHistoryBeans = new ArrayList<TestRunHistoryOutputBean>(
						historyBeans.size());
				
				// Filter out the data for the given project
				for (TestRunHistoryOutputBean testRunHistoryOutputBean : historyBeans) {
					// Same project filter as execution history, applied to the defect history
					// entries from tpManager.
					Issue testPlan = PluginUtil.getValidatedIssue(
							testRunHistoryOutputBean.getTestRun().getCycle().getTpId());
					if (testPlan != null) {
						// Skip the project param to get all projects
						if (projectId == null || testPlan.getProjectId().equals(projectId)) {
							defectHistoryBeans.add(testRunHistoryOutputBean);
						}						
					}
				}			
			}
			return defectHistoryBeans;
		} catch (RuntimeException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			throw new InvalidDataException(e.getMessage());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<TestRunOutputBean> getTestRunsByBug(Long bugId) 
			throws InvalidDataException {
		log.info("Retreiving testcases for raised bug :" + bugId);
		
		if (bugId != null) {
			// Check for available bug id or not 
			Issue bugIssue = issueManager.getIssueObject(bugId);
			// The result stays null, not empty, when the bug has no runs; runs whose test case no
			// longer resolves are dropped.
			List<TestRunOutputBean> runs = null;
			
			if (bugIssue != null) {
				List<TestRunOutputBean> testRuns = 
						tpManager.getTestRunsByBug(bugId);
				
				if (testRuns != null && testRuns.size() > 0) {
					runs = new ArrayList<TestRunOutputBean>();
					for (TestRunOutputBean runBean : testRuns) {
						Issue testCase = PluginUtil.getValidatedIssue(runBean.getTestCaseId());
						if (testCase != null) {
							runs.add(runBean);
						}
					}
				}
			}else {
				log.debug("BugId received is invalid :" + bugId);
				throw new InvalidDataException(i18n.getText("errormessage"
						+ ".validation.invalid.issueid", bugId));
			}
			return runs;
		} else {
			log.debug("No bugId received for retrieving the related testcases");
			throw new InvalidDataException(i18n.getText("errormessage."
					+ "validation.noinput", synapseConfig
					.getPropertyValues(SynapseIssueType.BUG.getKey())
					.toString()));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<Issue> getTestPlansByBug(Long bugId) 
			throws InvalidDataException {
		
		log.info("Retreiving testplans for raised bug :" + bugId);
		
		if (bugId != null) {
			// Check for available bug id or not 
			Issue bugIssue = issueManager.getIssueObject(bugId);
			if (bugIssue != null) {
				List<Long> testPlanIds = 
						tpManager.getTestPlansByBug(bugId);
				List<Issue> plans = null;
				
				// Returns null when no plans are linked; otherwise resolvable plans are sorted
				// with IssueComparator.
				if (testPlanIds != null && testPlanIds.size() > 0) {
					plans = new ArrayList<Issue>();
					for (Long testPlanId : testPlanIds) {
						Issue testPlan = PluginUtil.getValidatedIssue(testPlanId);
						if (testPlan != null) {
							plans.add(testPlan);
						}
					}
					Collections.sort(plans, new IssueComparator());
					return plans;
				} else {
					// No plans for the given bug id
					return null;
				}
			}else {
				log.debug("BugId received is invalid :" + bugId);
				throw new InvalidDataException(i18n.getText("errormessage"
						+ ".validation.invalid.issueid", bugId));
			}
		} else {
			log.debug("No bugId received for retrieving the related testplans");
			throw new InvalidDataException(i18n.getText("errormessage."
					+ "validation.noinput", synapseConfig
					.getPropertyValues(SynapseIssueType.BUG.getKey())
					.toString()));
		}

	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<Issue> getDefectsByTestCase(Long tcId) 
			throws InvalidDataException {
		log.debug("Retrieving Defects for the testcase issue with Id:" + tcId);
		
		if (tcId != null) {
			Issue tcIssue = issueManager.getIssueObject(tcId);
			
			if (tcIssue != null) {
				List<TestRunOutputBean> tRuns = testRunManager.getTestRuns(tcId);
				// A set merges the same defect linked to several runs of the test case, and the
				// result is then sorted with IssueComparator.
				Set<Issue> defectSet = new java.util.HashSet<Issue>();
				if (tRuns != null && tRuns.size() > 0) {
					for(TestRunOutputBean tRun : tRuns) {
						defectSet.addAll(tRun.getDefects());
					}
				}
				
				// Convert this set into List to sort and return
				List<Issue> defectList = new ArrayList<Issue>(defectSet);
				Collections.sort(defectList, new IssueComparator());
				
				log.debug("Returning list :" + defectList);
				return defectList;
			}  else {
				log.debug("testcaseIssue received is Invalid");
	            throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issueid", tcId));
			}
		} else {
			log.debug("testcaseIssue argument received as NULL");
            throw new InvalidDataException(i18n.getText("errormessage" +
            		".validation.noinput", synapseConfig.
            		getPropertyValue("Test Case")));
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<Issue> getDefects(Integer cycleId, final ApplicationUser user) throws InvalidDataException {
		log.debug("Retrieving Defects for the cycle " + cycleId);
		
		if (cycleId != null) {
			List<TestRunOutputBean> tRuns = testRunManager.getTestRunsOfCycle(cycleId);
			Set<Issue> defectSet = new java.util.HashSet<Issue>();
			if (tRuns != null && tRuns.size() > 0) {
				for(TestRunOutputBean tRun : tRuns) {
					// Each run bean gets the caller's user before its defects are read; the merged
					// set is then sorted like getDefectsByTestCase.
					tRun.setContextUser(user);
					defectSet.addAll(tRun.getDefects());
				}
			}
			
			// Convert this set into List to sort and return
			List<Issue> defectList = new ArrayList<Issue>(defectSet);
			Collections.sort(defectList, new IssueComparator());
			
			log.debug("Returning list :" + defectList);
			return defectList;
		}  else {
			log.debug("Test cycle argument received as NULL");
            // The string passed here is a literal message rather than a key defined elsewhere, so
            // the lookup text is used as the key.
            throw new InvalidDataException(i18n.getText("Invalid Test Cycle ID passed"));
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<TestRunOutputBean> getTestRunsForReport(Long tpId) 
			throws InvalidDataException {
		log.info("Retrieves list of test runs for the given testplan issue id :" + tpId);
		if (tpId != null) {
			Issue tpIssue = issueManager.getIssueObject(tpId);
			if (tpIssue != null) {
				// The plan issue must exist; the manager then builds the report runs from the plan
				// id.
				return testRunManager.getTestRunsForReport(tpId);
			}else {
				log.debug("No issue object found! Invalid testplan id received");
				throw new InvalidDataException(i18n.getText("errormessage.validation.invalid.issueid", tpId));
			}
		}else {
			log.debug("Testplan Issue Id received NULL!");
			throw new InvalidDataException(i18n.getText("errormessage"
					+ ".validation.noinput", synapseConfig.getPropertyValue("Test Plan")));
		}		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TestRunAttachmentOutputBean addTestRunAttachment(Integer tRunId, 
			AttachmentFile attachmentFile) 
					throws InvalidDataException {
		log.debug("Adds a new attachment:" + attachmentFile +
				" to the test run with id:" + tRunId);
		if (tRunId != null) {
			if (testRunManager.isValidTestRun(tRunId)) {
				// A run must exist before a null attachment is reported, so an unknown run id with
				// a null file gives the run error.
				if (attachmentFile != null) {
					return testRunManager.addTestRunAttachment(tRunId, 
							attachmentFile);
				} else {
					log.debug("Attachment received NULL");
					throw new InvalidDataException(i18n.getText("errormessage." +
							"testrun.validation.invalid.attachment"));
				}
			} else {
				log.warn("Invalid TestRun Id received :" + tRunId);
				throw new InvalidDataException(i18n.getText("errormessage." +
						"testrun.validation.invalid.runid", tRunId));
			}
		} else {
			log.debug("TestRunId received NULL");
			throw new InvalidDataException(i18n.getText("errormessage." +
					"testrun.validation.no.runid"));            
		}
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public TestRunAttachmentOutputBean addTestRunStepAttachment(Integer tRunStepId, AttachmentFile attachmentFile)
            throws InvalidDataException {
        log.debug("Adds a new attachment:" + attachmentFile + " to the test run step with id:" + tRunStepId);
        if (tRunStepId != null) {
            if (testRunManager.isValidTestRunStep(tRunStepId)) {
                if (attachmentFile != null) {
                    return testRunManager.addTestRunStepAttachment(tRunStepId, attachmentFile);                    
                } else {
                    log.debug("Attachment received NULL");
                    throw new InvalidDataException(i18n.getText("errormessage." + "testrun.validation.invalid.attachment"));
                }
            } else {
                log.warn("Invalid TestRunStep Id received :" + tRunStepId);
                throw new InvalidDataException(i18n.getText("errormessage." + "testrun.validation.invalid.runstepid", tRunStepId));
            }
        } else {
            log.debug("TestRunStepId received NULL");
            throw new InvalidDataException(
                    i18n.getText("errormessage." + "testrun.validation.no.runstepid"));
        }
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TestRunAttachmentOutputBean getTestRunAttachment(
			Integer attachmentId) throws InvalidDataException {
		log.debug("Retrieves attachment details of attachment with id:" + attachmentId);
		if (attachmentId != null) {
			TestRunAttachmentOutputBean attachment = 
					testRunManager.getTestRunAttachment(attachmentId);
			// A null bean from the manager means the id is unknown and is reported as an invalid
			// attachment id.
			if (attachment != null) {
				return attachment;
			} else {
				log.debug("Invalid TestRunAttachmentId received");
				throw new InvalidDataException(i18n.getText("errormessage." +
						"testrun.validation.invalid.attachmentid"));				
			}
		} else {
			log.debug("TestRunAttachmentId received NULL");
			throw new InvalidDataException(i18n.getText("errormessage." +
					"testrun.validation.no.attachmentid"));
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void removeAttachment(Integer attachmentId) throws InvalidDataException {
		log.debug("Removing attchment for the attachment Id:" + attachmentId);
		if (attachmentId != null) {
			// The stored record is removed first, then the file on disk through AttachmentHelper;
			// the id is not checked for existence beforehand.
			testRunManager.removeAttachment(attachmentId);
			AttachmentHelper attachmentHelper = new AttachmentHelper();
			attachmentHelper.removeFile(attachmentId);
		} else {
			log.debug("TestRunAttachmentId received NULL");
			throw new InvalidDataException(i18n.getText("errormessage." +
					"testrun.validation.no.attachmentid"));
		}
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public List<TestRunAttachmentOutputBean> getTestRunAttachments(Integer tRunId)
			throws InvalidDataException {
		log.debug("Retrieving the attachment list for the run id:" + tRunId);
		if (tRunId != null) {
			if (testRunManager.isValidTestRun(tRunId)) {
				return testRunManager.getTestRunAttachments(tRunId);
			} else {
				log.warn("Invalid TestRun Id received :" + tRunId);
				throw new InvalidDataException(i18n.getText("errormessage." +
						"testrun.validation.invalid.runid", tRunId));
			}
		} else {
			log.debug("TestRunId received NULL");
			throw new InvalidDataException(i18n.getText("errormessage." +
					"testrun.validation.no.runid"));            
		}
	}
	
    /**
     * {@inheritDoc}
     */
    @Override
    public List<TestRunAttachmentOutputBean> getTestRunStepAttachments(Integer tRunStepId)
            throws InvalidDataException {
        log.debug("Retrieving the attachment list for the run step id:" + tRunStepId);
        if (tRunStepId != null) {
            if (testRunManager.isValidTestRunStep(tRunStepId)) {
                return testRunManager.getTestRunStepAttachments(tRunStepId);
            } else {
                log.warn("Invalid TestRunStep Id received :" + tRunStepId);
                throw new InvalidDataException(i18n.getText("errormessage." + "testrun.validation.invalid.runstepid", tRunStepId));
            }
        } else {
            log.debug("TestRunId received NULL");
            throw new InvalidDataException(i18n.getText(
                    "errormessage." + "testrun.validation.no.runstepid"));
        }
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<TestRunOutputBean> getTestRuns(Long tpId, Long tcId)
			throws InvalidDataException {
		log.debug("Retrieving test runs for testplan:" + tpId + 
				" and testcase:" + tcId);
		
		if (tpId != null) {
			Issue tpIssue = issueManager.getIssueObject(tpId);
			if (tpIssue != null) {
				
				// Both the plan and the test case must resolve to issues, checked in that order,
				// before runs are filtered by both ids.
				if (tcId != null) {
					Issue tcIssue = issueManager.getIssueObject(tcId);
					if (tcIssue != null) {
						return testRunManager.getTestRuns(tpId, tcId);
					}  else {
						log.debug("testcaseIssue received is Invalid");
			            throw new InvalidDataException(i18n.getText(
			            		"errormessage.validation.invalid.issueid", 
			            		tcId));
					}
				} else {
					log.debug("testcaseIssue argument received as NULL");
		            throw new InvalidDataException(i18n.getText(
		            		"errormessage.validation.noinput", synapseConfig.
		            		getPropertyValue("Test Case")));
				}
			} else {
				log.debug("Invalid test plan id received for retreiving cycle" 
						+ " statistics : " + tpId);
				throw new InvalidDataException(i18n.getText("errormessage." +
						"validation.invalid.issueid", tpId));
			}
		} else {
			log.debug("No test plan id received for retreiving cycle statistics");
			throw new InvalidDataException(i18n.getText("errormessage." +
					"validation.noinput", synapseConfig.getPropertyValue(
					"Test Plan")));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<TestRunOutputBean> getTestRuns(Long tpId, String tester)
			throws InvalidDataException {
		log.debug("Retrieving test runs for testplan:" + tpId + 
				" and tester:" + tester);
		if (tpId != null) {
			Issue tpIssue = issueManager.getIssueObject(tpId);
			if (tpIssue != null) {
				
				// Only null is rejected for tester; an empty string is passed to the manager.
				if (tester != null) {
					return testRunManager.getTestRuns(tpId, tester);
				} else {
					log.debug("tester argument received as NULL");
		            throw new InvalidDataException(i18n.getText(
		            		"errormessage.validation.noinput", "Tester"));
				}
			} else {
				log.debug("Invalid test plan id received for retreiving cycle" 
						+ " statistics : " + tpId);
				throw new InvalidDataException(i18n.getText("errormessage." +
						"validation.invalid.issueid", tpId));
			}
		} else {
			log.debug("No test plan id received for retreiving cycle statistics");
			throw new InvalidDataException(i18n.getText("errormessage." +
					"validation.noinput", synapseConfig.getPropertyValue(
					"Test Plan")));
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<TestRunOutputBean> getTestRuns(String fromDate, String toDate, Long tcId)
			throws InvalidDataException {
		log.debug("Retrieving test runs for executed from :" + fromDate 
				+ " to date :" + toDate);
		String dateFormat = "yyyy-MM-dd";
		
		// If fromDate and toDate are not provided
		if (fromDate == null && toDate == null) {
			log.debug("No test plan id received for retreiving cycle statistics");
			throw new InvalidDataException(i18n.getText("errormessage." +
					"validation.noinput", "From date/To Date"));
		}
		
		// Dates must be yyyy-MM-dd in the JVM's default time zone; each parses to midnight at the
		// start of that day. SimpleDateFormat is lenient by default, so out-of-range fields roll
		// over instead of failing.
		DateFormat formatter = new SimpleDateFormat(dateFormat);
		Timestamp timeStampFromDate = null;
		Timestamp timeStampToDate = null;
		
		try {
			Date fDate = formatter.parse(fromDate);
			timeStampFromDate = new Timestamp(fDate.getTime());
			
			Date tDate = formatter.parse(toDate);
			timeStampToDate = new Timestamp(tDate.getTime());
			
		} catch (ParseException e) {
			log.debug("Date parse exeception - setDateTimePicker " +
					e.getMessage());
			throw new InvalidDataException(i18n.getText(
					"errormessage.validation.invalid.input", e.getMessage()));
		}
		
		return testRunManager.getTestRuns(timeStampFromDate, timeStampToDate, tcId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<TestRunOutputBean> getTestRuns(String fromDate,
			String toDate, String tester) throws InvalidDataException {
		log.debug("Retrieving test runs for executed from :" + fromDate 
				+ " to date :" + toDate);
		String dateFormat = "yyyy-MM-dd";
		
		// If fromDate and toDate are not provided
		if (fromDate == null && toDate == null) {
			log.debug("No test plan id received for retreiving cycle statistics");
			throw new InvalidDataException(i18n.getText("errormessage." +
					"validation.noinput", "From date/To Date"));
		}
		
		DateFormat formatter = new SimpleDateFormat(dateFormat);
		Timestamp timeStampFromDate = null;
		Timestamp timeStampToDate = null;
		
		try {
			Date fDate = formatter.parse(fromDate);
			timeStampFromDate = new Timestamp(fDate.getTime());
			
			Date tDate = formatter.parse(toDate);
			timeStampToDate = new Timestamp(tDate.getTime());
			
		} catch (ParseException e) {
			log.debug("Date parse exeception - setDateTimePicker " +
					e.getMessage());
			throw new InvalidDataException(i18n.getText(
					"errormessage.validation.invalid.input", e.getMessage()));
		}
		
		return testRunManager.getTestRuns(timeStampFromDate, timeStampToDate, tester);
	}	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public TestRunOutputBean getTestRun(Integer cycId,
			Long tcId) throws InvalidDataException {
		log.debug("Retrieving test runs for testcase:" + tcId + 
				" in cycle:" + cycId);
		
		// The cycle is validated first, then the test case id and issue; the run lookup happens
		// only when all three pass.
		if (tpManager.isValidTestCycle(cycId)) {
			if (tcId != null) {
				Issue tcIssue = issueManager.getIssueObject(tcId);
				if (tcIssue != null) {
					
					TestRunOutputBean tRunBean = testRunManager.
							getTestRun(cycId, tcId);
					// A missing run is not an error: null is returned after logging the cycle's
					// name.
					if (tRunBean != null) {
						return tRunBean;
					} else {			
						TestCycleOutputBean tCycBean = tpManager.getCycle(cycId);
						
	                    log.debug("Testcase Issue:" + tcIssue + " not found in " +
	                    		"Cycle:" + tCycBean.getName());
	                    return null;
					}					
				}  else {
					log.debug("testcaseIssue received is Invalid");
					throw new InvalidDataException(i18n.getText(
							"errormessage.validation.invalid.issueid", tcId));
				}
			} else {
				log.debug("testcaseIssue argument received as NULL");
				throw new InvalidDataException(i18n.getText(
						"errormessage.validation.noinput", synapseConfig.
						getPropertyValue("Test Case")));
			}
		} else {
			log.debug("Invalid Cycle received:" + cycId);
			throw new InvalidDataException(i18n.getText("errormessage" +
					".testcycle.validation.invalid.cycleid", cycId));
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<TestRunOutputBean> getAllAdhocTestRuns() 
			throws InvalidDataException{
		log.debug("Retrieving all adhoc test runs");
		return testRunManager.getAllAdhocTestRuns();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<TestRunOutputBean> getAllAdhocTestRuns(Long projectId, 
			ApplicationUser user) throws InvalidDataException {
		log.debug("getAllAdhocTestRuns(projectid) - Retrieving all adhoc test runs");
		return testRunManager.getAllAdhocTestRuns(projectId, user);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<TestRunOutputBean> getAdhocTestRunsBetweenRange
			(Timestamp startDate, Timestamp endDate)
			throws InvalidDataException {
		log.debug("Retrieving adhoc test runs between the date range " +
				"- Start date " + startDate + " and end Date : " + endDate);
	
		// Both bounds are required; a missing one throws InvalidDataException without a message.
		if (startDate != null && endDate != null) {			
			return testRunManager.getAdhocTestRunsBetweenRange(startDate, endDate);
		} else {
			log.debug("Start Date or End Date is missing: startDate - " + 
					startDate + " and endDate :" + endDate );
			throw new InvalidDataException();
		}
	}
	
    /**
     * {@inheritDoc}
     */
    @Override
    public Long calculateForecast(Long testCaseId) throws InvalidDataException {
        // Forecast is the average of positive efforts over non-aborted runs. Efforts [30, 0, null,
        // 90] give sum 120 over 2 runs, so 60; integer division truncates, so [10, 25] gives 17.
        List<TestRunOutputBean> testRunBeans = testRunManager.getNonAbortedTestRuns(testCaseId);       
        if (testRunBeans != null && testRunBeans.size() > 0) {
            Long forecast = Long.valueOf("0");
            Long effortsForForecast = Long.valueOf("0");
            int  runCounter  = 0;
            boolean atleastOneRunWithEffort = false;
           
            for (TestRunOutputBean testRunBean : testRunBeans) {
                if (testRunBean.getEffort() != null) {
                    if (testRunBean.getEffort() > 0) {
                        effortsForForecast += testRunBean.getEffort();
                        runCounter++;
                    }
                    // A run with effort 0 still sets the flag, so runs that all have effort 0
                    // yield a forecast of 0 instead of falling back to the estimate.
                    atleastOneRunWithEffort = true;
                }
            }
            // When every run's effort is null, the test case estimate is used as one sample, so
            // the forecast equals the estimate, or 0 when it is unset.
            if (!atleastOneRunWithEffort) {
                TestCaseDetailsOutputBean testCaseDetailsBean = 
                        testStepService.getTestCaseDetails(testCaseId);
                if (testCaseDetailsBean != null) {
                    effortsForForecast = (testCaseDetailsBean.getEstimate() != null) ? 
                            testCaseDetailsBean.getEstimate() : 0L;
                    runCounter++;
                }
            }
            if (runCounter > 0) {
                forecast = (effortsForForecast / runCounter);
            }
            return forecast;
        } else {
        	// Forecast is actually Estimate if no test run is available
        	TestCaseDetailsOutputBean testCaseDetailsBean = testStepService.getTestCaseDetails(testCaseId);
        	// With no non-aborted runs the forecast is the estimate, 0 when unset; with no details
        	// at all the method returns 0.
        	if (testCaseDetailsBean != null) {
        		return (testCaseDetailsBean.getEstimate() != null) ?
                        testCaseDetailsBean.getEstimate() : 0L;
        	}
        }
        return 0L;
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Float calculateForecastPercentage(Long testCaseId) throws InvalidDataException {
		Float percentage = 0.0f;
		
		// Validate for valid test case
        Issue testCase = issueManager.getIssueObject(testCaseId);		
		Long estimate = Long.valueOf("0");
        
		// A missing test case or details record returns 0.0; missing estimate or forecast returns
		// 100.
		if (testCase != null) {
			TestCaseDetailsOutputBean testCaseDetailsBean = 
					testStepService.getTestCaseDetails(testCase);
			
			if (testCaseDetailsBean != null) {
				estimate = testCaseDetailsBean.getEstimate();
				Long forecast = testCaseDetailsBean.getForecast();
	
				// Calculation of average percentage of estimate vs actual effort
				if (estimate != null && forecast != null) {
					// The smaller value is divided by the larger, so the result is the gap as a
					// share of the larger: estimate 60, forecast 80 gives 100 - 75 = 25; estimate
					// 0 and forecast 5 gives 100. Adding 0f forces float division.
					if (forecast > estimate) {					
						percentage = 100 - ((0f + estimate)/forecast * 100);
						
					} else {
						percentage = 100 - ((0f + forecast)/estimate * 100);
					}
				} else {
					percentage = 100f;
				}
			}
		}
		return percentage;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void notifyTestRunAssignment(List<Integer> tRuns)
			throws InvalidDataException {
		// A null or empty list throws InvalidDataException without a message instead of being
		// ignored.
		if (tRuns != null && tRuns.size() > 0) {
			testRunManager.notifyTestRunAssignment(tRuns);
		} else {
			log.debug("No Test Runs received for sending notifications  - " + tRuns);
			throw new InvalidDataException();
		}
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public void triggerAutomationRunStep(Integer autoRunStepId) throws InvalidDataException {
        log.debug("Triggering automation service for RunStep Id :" + autoRunStepId);
        AutomationRunStepOutputBean aRunStepBean = testRunManager.getAutomationRunStep(autoRunStepId);
        if (aRunStepBean == null) {
            throw new InvalidDataException(i18n.getText("errormessage.autorun.validation.invalid.runid"));
        }
        // The service is chosen by the app type of the step's automation app; the stored callback
        // URL is the fallback value.
        IntegrationService integrationService = integrationServiceFactory.getService(
                        aRunStepBean.getAutomationAppBean().getAppType());
        String callBackUrl = aRunStepBean.getCallbackUrl();
       
	        try {
	            // A trigger failure is rethrown before the step is updated, so the step keeps its
	            // prior state and callback.
	            callBackUrl = integrationService.triggerBuild(aRunStepBean);
	        } catch (ApplicationAccessException e) {
	            log.error(e.getMessage());
	            log.debug(e.getMessage(), e);
	            throw new InvalidDataException(e.getMessage());
	        }
	        // On success the step is marked RUNNING with the URL returned by triggerBuild, keeping
	        // its trigger key and status and recording the logged-in user.
	        testRunManager.updateAutomationRunStep(aRunStepBean.getID(), callBackUrl, 
	                AutomationRunStepEnum.RUNNING.getValue(), 
	                aRunStepBean.getTriggerKey(), aRunStepBean.getStatus(),
	                authenticationContext.getLoggedInUser().getId(), false);

    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public List<AutomationRunStepOutputBean> getExecutingAutomationRunSteps(String appType) {
        log.info("Retrieving executing automation run steps for appType:" + appType);
        return testRunManager.getExecutingAutomationRunSteps(appType);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public AutomationRunStepOutputBean getAutomationRunStep(Integer aRunStepId)
            throws InvalidDataException {
        log.info("Retrieving AutomationRunStep for ID:" + aRunStepId);
        AutomationRunStepOutputBean aRunStepBean = 
                testRunManager.getAutomationRunStep(aRunStepId);
        if (aRunStepBean == null) {
            throw new InvalidDataException(i18n.getText("errormessage.autorun.validation.invalid.runid"));
        }
        return aRunStepBean;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void addAutomationRunAttachment(Integer aRunStepId, 
            AttachmentFile attachmentFile) throws InvalidDataException {
        log.info("Adding attchment for automation run step:" + aRunStepId);
        // The step id is not validated; only a null attachment is rejected.
        if (attachmentFile != null) {
            testRunManager.addAutomationRunAttachment(aRunStepId, attachmentFile);
        } else {
            log.debug("Attachment received NULL");
            throw new InvalidDataException(
                            i18n.getText("errormessage.testrun.validation.invalid.attachment"));
        }
    }

    /**
     * {@inheritDoc}
     */
	@Override
	public void updateTestCaseChangeToRun(Long testCaseId, String updateInfo) throws InvalidDataException {
		log.info("Updating test runs for the changes made in the test case " + testCaseId);
		Issue testCase = issueManager.getIssueObject(testCaseId);
		if (testCase != null) {
			TestCaseDetailsOutputBean testCaseDetailsBean = testCaseManager.getTestCaseDetails(testCaseId); 
			// The estimate stays 0 without details but may be null when details hold none; summary
			// and estimate are pushed to the test case's runs with updateInfo.
			Long estimate = 0L;
			if (testCaseDetailsBean != null) {
				estimate = testCaseDetailsBean.getEstimate();
			}
			testRunManager.updateTestCaseChangeToRun(testCaseId, testCase.getSummary(), estimate, updateInfo);			
		} else {
			log.debug("Test Case id received NULL");
			throw new InvalidDataException(i18n.getText(
					"Test Case id received NULL"));
		}
	}
		
	/**
     * {@inheritDoc}
     * @throws InvalidDataException 
     */
	@Override
	public void reloadTestRun(Integer runId) throws InvalidDataException {
		log.info("Reloading test run " + runId);
		// getTestRun validates the id, so a null or unknown run throws before any reload.
		TestRunOutputBean testRunBean = getTestRun(runId);
		TestCaseDetailsOutputBean testCaseDetailsBean = testCaseManager
				.getTestCaseDetails(testRunBean.getTestCaseId());
		testRunManager.reloadTestRun(runId, testCaseDetailsBean);
				
		// The run is read again after the reload so the forecast uses the reloaded run's test
		// case.
		testRunBean = getTestRun(runId);
		if (testRunBean != null) {
			Long testCaseId = testRunBean.getTestCaseId();
			Long forecast = calculateForecast(testCaseId);
			testStepService.updateTestCaseForecast(testCaseId, forecast);
		}
	}
	
	/**
     * {@inheritDoc}
     */
	@Override
	public void reloadTestRuns(List<Integer> runIds) throws InvalidDataException {
		log.info("Reloading test runs " + runIds);
		if (runIds != null) {
			// Runs are reloaded one at a time; an exception stops the loop and leaves earlier runs
			// reloaded.
			for (Integer runId : runIds) {
				reloadTestRun(runId);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer getTestRunType(Integer runId) throws InvalidDataException {
		log.info("Retrieving run type for the run :" + runId);
		// A null type from the manager means the run was not found.
		Integer type = testRunManager.getTestRunType(runId);
		if (type != null) {
			return type;
		} else {
			log.debug("Invalid runId received :" + runId);
			throw new InvalidDataException(i18n.getText("errormessage." +
					"testrun.validation.invalid.runid", runId));
		}
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public List<TestRunStepOutputBean> getTestRunSteps(Integer runId) throws InvalidDataException {
		log.info("Retrieving test steps for the run :" + runId);
		if (testRunManager.isValidTestRun(runId)) {
			return testRunManager.getTestRunSteps(runId);
		} else {
			log.debug("Invalid runId received :" + runId);
			throw new InvalidDataException(i18n.getText("errormessage." +
					"testrun.validation.invalid.runid", runId));
		}		
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public TestRunStepOutputBean getTestRunStep(Integer runStepId)
			throws InvalidDataException {
		log.info("Retrieving test steps for the run :" + runStepId);
		// A non-null id is passed to the manager without an existence check.
		if (runStepId == null) {
			log.debug("Invalid runStepId received :" + runStepId);
			throw new InvalidDataException(i18n.getText("Invalid Test run step ID"));	
		} else {
			return testRunManager.getTestRunStep(runStepId);
		}
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public List<AutomationRunStepOutputBean> getAutomationRunSteps(Integer runId) 
			throws InvalidDataException {
		log.info("Retrieving automation steps for the run :" + runId);
		if (testRunManager.isValidTestRun(runId)) {
			return testRunManager.getAutomationRunSteps(runId);
		} else {
			log.debug("Invalid runId received :" + runId);
			throw new InvalidDataException(i18n.getText("errormessage." +
					"testrun.validation.invalid.runid", runId));
		}
	}
	
	/**
     * {@inheritDoc}
     */
	@Override
	public Long getEstimate(Long testPlanId) throws InvalidDataException {
		if (testPlanId != null) {
			// Only a null plan id is rejected; the estimate comes straight from the manager.
			return testRunManager.getEstimate(testPlanId);
		} else {
			throw new InvalidDataException("No Test Plan ID found");
		}
	}
	
	/**
     * {@inheritDoc}
     */
	@Override
	public Long getEffort(Long testPlanId) throws InvalidDataException {
	      log.info("Retrieving effort of test plan id :" + testPlanId);
	        if (testPlanId != null) {
	            return testRunManager.getEffort(testPlanId);
	        } else {
	            log.debug("No test case id received");
	            throw new InvalidDataException("No test case ID received");
	        }
	}
	
    /**
     * {@inheritDoc}
     */
	@Override
	public Integer getTestRunCount(Integer cycleId) throws InvalidDataException {
		// No validation here; the cycle id, including null, is passed to the manager as-is.
		return testRunManager.getTestRunCount(cycleId);
	}

}
