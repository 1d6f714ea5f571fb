/*
 * Applies imported test-case data to an existing Jira issue. It replaces the issue's test steps
 * and records them in the change history, links requirements, places the case in a test-suite
 * hierarchy, and stores an estimate and forecast. Each instance is built with the services, the
 * logged-in user, the target project id and an optional preselected suite id, and all public
 * methods share them; callers choose which of addSteps, linkRequirement, linkTestSuite and
 * addEstimation to run for an imported row. getProjects separately filters Jira projects by the
 * configured project mapping.
 */
package com.zalviria.synapse.web.action;

import com.atlassian.core.util.InvalidDurationException;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.history.ChangeLogUtils;
import com.atlassian.jira.issue.index.IssueIndexingService;
import com.atlassian.jira.issue.util.DefaultIssueChangeHolder;
import com.atlassian.jira.issue.util.IssueChangeHolder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.bean.ConfigMapOutputBean;
import com.zalviria.synapse.bean.CreateFailureBean;
import com.zalviria.synapse.bean.ImportBean;
import com.zalviria.synapse.bean.TestCaseDetailsOutputBean;
import com.zalviria.synapse.bean.TestStepInputBean;
import com.zalviria.synapse.bean.TestStepOutputBean;
import com.zalviria.synapse.bean.TestSuiteInputBean;
import com.zalviria.synapse.bean.TestSuiteMemberInputBean;
import com.zalviria.synapse.bean.TestSuiteMemberOutputBean;
import com.zalviria.synapse.bean.TestSuiteOutputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.enums.TestSuiteMemberTypeEnum;
import com.zalviria.synapse.helper.CustomFieldHelper;
import com.zalviria.synapse.helper.JiraFieldHelper;
import com.zalviria.synapse.helper.SynapseFieldHelper;
import com.zalviria.synapse.service.ActiveJobService;
import com.zalviria.synapse.service.ConfigService;
import com.zalviria.synapse.service.TestCaseToRequirementLinkService;
import com.zalviria.synapse.service.TestRunService;
import com.zalviria.synapse.service.TestStepService;
import com.zalviria.synapse.service.TestSuiteService;
import com.zalviria.synapse.util.PluginUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.ofbiz.core.entity.GenericValue;

/**
 * Holds the per-import context; the suite-linking methods resolve slash-separated suite paths from
 * a root suite downward, reusing suites matched by name and creating missing ones.
 */
public class TestCaseIssueFeatures {

	private static final Logger log = Logger
			.getLogger(TestCaseIssueFeatures.class);
	private TestStepService testStepService;
	private final TestSuiteService testSuiteService;
	private ConfigService configService;
	private ActiveJobService statusService;
	private TestRunService testRunService;
	private final TestCaseToRequirementLinkService tcrLinkService;
	private final IssueIndexingService issueIndexingService;
	private IssueManager issueManager;
	private SynapseConfig synapseConfig;
	private I18nHelper i18nHelper;
	private ApplicationUser loggedInUser;
	private JiraFieldHelper jiraFieldHelper;
	private SynapseFieldHelper synapseFieldHelper;
	private CustomFieldHelper customFieldHelper;
	protected List<CreateFailureBean> createFailureBeans = null;
	/**
	 * Suite id as decimal text when the import starts from a suite, blank when it starts from the
	 * admin page; this decides whether suite paths begin beneath this suite or at a named root
	 * suite.
	 */
	private String testSuiteId;
	/**
	 * Project id as text; linkTestSuite parses it with Long.valueOf, so non-numeric text throws
	 * NumberFormatException there.
	 */
	protected String importProject;

	public TestCaseIssueFeatures(I18nHelper i18nHelper,
			IssueManager issueManager, TestStepService testStepService,
			SynapseConfig synapseConfig,
			TestCaseToRequirementLinkService tcrLinkService,
			TestSuiteService testSuiteService, ConfigService configService,
			ActiveJobService statusService, TestRunService testRunService, String testSuiteId, 
			ApplicationUser loggedInUser, String importProject, String dateFormat, IssueIndexingService issueIndexingService) {

		this.i18nHelper = i18nHelper;
		this.issueManager = issueManager;
		this.testStepService = testStepService;
		this.synapseConfig = synapseConfig;
		this.tcrLinkService = tcrLinkService;
		this.testSuiteService = testSuiteService;
		this.importProject = importProject;
		this.testSuiteId = testSuiteId;
		this.statusService = statusService;
		this.testRunService = testRunService;
		// The helper keeps the step beans loaded by addTestSteps, so one instance carries steps
		// from the last row it loaded.
		this.synapseFieldHelper = new SynapseFieldHelper();
		this.configService = configService;
		this.loggedInUser = loggedInUser;
		this.issueIndexingService = issueIndexingService;

	}


	/**
	 * Replaces the issue's steps with those from the imported row, then writes one change-history
	 * group listing the new steps.
	 */
	public void addSteps(ImportBean caseBean, Issue issueObject)
			throws InvalidDataException {
		// This bean only carries the issue id into addTestSteps.
		TestStepInputBean testStep = new TestStepInputBean();
		testStep.setTcId(issueObject.getId());

		List<TestStepInputBean> testStepBeans = addTestSteps(testStep, caseBean);
		log.debug("addTestCaseFeaturesToIssue testStepBeans.. " + testStepBeans);
		addChangeLog(issueObject, testStepBeans, loggedInUser);
		log.debug("addTestCaseFeaturesToIssue logs.. ");
	}
	
	public void linkRequirement(ImportBean caseBean, Issue issueObject)
			throws InvalidDataException {
		linkTestCaseWithRequirement(caseBean, issueObject);
		log.debug("addTestCaseFeaturesToIssue reg link.. ");

	}

	public void linkTestSuite(ImportBean caseBean, Issue issueObject)
			throws NumberFormatException, InvalidDataException {

		// Any action other than exactly "create" counts as an update, so existing suite
		// memberships under the same root are removed before new ones are added.
		boolean updateIssue = !caseBean.getAction().equals("create");

		linkTestCaseWithTestSuite(caseBean, issueObject, testSuiteId,
				Long.valueOf(importProject), updateIssue);
		log.debug("addTestCaseFeaturesToIssue TS link.. ");
	}
	
	/**
	 * Converts the estimate text to minutes and stores it, then recalculates the forecast from
	 * test runs and stores that too. A blank estimate does nothing. A conversion or service
	 * failure is logged at debug and swallowed, which skips the remaining steps; for example, text
	 * that cannot be parsed stores neither estimate nor forecast.
	 */
	public void addEstimation(ImportBean caseBean, Issue issue){
		if (StringUtils.isNotBlank(caseBean.getEstimation())) {
			try {
				Long estimateValue = PluginUtil
						.convertPrettifiedTextToMinute(caseBean
								.getEstimation());
				testStepService
						.updateTestCaseEstimate(issue.getId(),
								estimateValue);
				Long forecast = testRunService
						.calculateForecast(issue.getId());
				testStepService.updateTestCaseForecast(
						issue.getId(), forecast);
			} catch (InvalidDurationException e) {
				log.debug(e.getMessage(), e);
			} catch (NumberFormatException e) {
				log.debug(e.getMessage(), e);
			} catch (InvalidDataException e) {
				log.debug(e.getMessage(), e);
			}
		}

	}
	
	
	/**
	 * Commas separate several suite paths and slashes separate levels within a path. For example,
	 * "Login/Smoke, Payments" with no preselected suite finds or creates root "Login", then finds
	 * or creates child "Smoke" under it and adds the case there. It then finds or creates root
	 * "Payments" and adds the case directly to it.
	 */
	private void linkTestCaseWithTestSuite(ImportBean caseBean,
			Issue testCase, String testSuiteId, Long projectId,
			boolean updateIssue) throws InvalidDataException {

		if (log.isDebugEnabled()) {
			log.debug("link TestCase With TestSuite : " + testSuiteId);
		}
		TestSuiteMemberInputBean tsMemberInputBean = new TestSuiteMemberInputBean();
		tsMemberInputBean.setTestCaseId(testCase.getId());

		if (log.isDebugEnabled()) {
			log.debug("User provided Test suite : " + caseBean.getTestSuite());
		}
		if (StringUtils.isNotBlank(caseBean.getTestSuite())) {
			// On update, the first path segment names the root, or the preselected suite's root is
			// used instead. The case is then removed from the suite that the root's member map
			// records for its issue key.
			if (updateIssue) {
				StringTokenizer updateStringTokenizer = new StringTokenizer(
						caseBean.getTestSuite(), "/");
				String rootTSName = updateStringTokenizer.nextToken().trim();
				if (StringUtils
						.isNotBlank(testSuiteId)) {
					// The root path is tokenized on the characters '-' and '>', and its first
					// token is taken as the root suite's id.
					String rootPathId = testSuiteService.getRootPath(Integer.valueOf(testSuiteId));
					StringTokenizer rootPathIdTokenizer = new StringTokenizer(
							rootPathId, "->");
					rootTSName = testSuiteService.getTestSuite(
							Integer.valueOf(rootPathIdTokenizer.nextToken())).getName();
				}
				List<TestSuiteOutputBean> rootSuites = testSuiteService.getAllRootTestSuites(projectId);
				for (TestSuiteOutputBean suiteBean : rootSuites) {
					if (rootTSName.equals(suiteBean.getName())) {
						Map<String, Integer> tcAndTSuiteMap = testSuiteService.getMemberAndTestSuiteForRootSuite(suiteBean.getID());
						Integer suiteId = tcAndTSuiteMap.get(testCase.getKey());
						if (suiteId!=null) {							
							testSuiteService.removeMember(suiteId, testCase.getId());
						}
					}
				}	
			}
			
			StringTokenizer mainStringTokenizer = new StringTokenizer(
					caseBean.getTestSuite(), ",");

			while (mainStringTokenizer.hasMoreTokens()) {

				// Current position in the hierarchy, reset for every comma-separated path.
				TestSuiteOutputBean childBean = null;

				if (StringUtils
						.isNotBlank(testSuiteId)) {

					if (log.isDebugEnabled()) {
						log.debug("Import Test cases has been initated from the Test Suite");
					}
					// When the import started from a suite, each path resolves beneath that suite,
					// so its first segment is treated as a child name rather than a root.
					childBean = testSuiteService.getTestSuite(Integer.valueOf(testSuiteId));

				}
				if (log.isDebugEnabled()) {
					log.debug("Test suite bean for the selected Test Suite ID "
							+ childBean);
				}

				String suitePath = mainStringTokenizer.nextToken();

				StringTokenizer stringTokenizer = new StringTokenizer(suitePath,
						"/");
				String tsName = "";
				stringTokenizer.countTokens();

				while (stringTokenizer.hasMoreTokens()) {
					tsName = stringTokenizer.nextToken().trim();
					// Only while no current suite is set, the segment is matched by exact name
					// against the project's root suites, and the last match wins on duplicates.
					// Finding one consumes the segment, so continue moves to the next.
					if (childBean == null) {
						log.debug("Import Test cases has been initated from Admin page. Get the Test Suite given in the csv file - "
								+ tsName);

						List<TestSuiteOutputBean> childBeans = null;

						childBeans = testSuiteService.getAllRootTestSuites(projectId);

						if (childBeans != null && childBeans.size() > 0) {
							for (TestSuiteOutputBean tmpBean : childBeans) {
								if (tmpBean.getName().equals(tsName)) {
									childBean = tmpBean;
								}
							}

							if (childBean != null) {
								log.debug("Found the root suite : " + childBean);
								continue;
							}
						}
					}

					// No root has that name, so a new root is created and becomes the current
					// suite for the next segment.
					if (childBean == null) {
						log.debug("No root suite found. Create the new root suite : "
								+ tsName);
						TestSuiteOutputBean newSuiteBean = testSuiteService.addRootTestSuite(projectId, tsName);

						childBean = newSuiteBean;
						continue;
					}

					// Searches the current suite's members for a nested suite with this name. Each
					// member is re-fetched by id to read its type and the suite it represents.
					boolean foundSuite = false;
					List<TestSuiteMemberOutputBean> testSuiteMemberBeans = childBean
							.getTestSuiteMembers();

					if (testSuiteMemberBeans != null
							&& testSuiteMemberBeans.size() > 0) {
						for (TestSuiteMemberOutputBean testSuiteMemberBean : testSuiteMemberBeans) {
							TestSuiteMemberOutputBean tempMembean = testSuiteService.getMember(testSuiteMemberBean.getID());

							// member type 1 marks a nested test suite
							if (tempMembean != null
									&& tempMembean.getMemberType().intValue() == TestSuiteMemberTypeEnum.TESTSUITE.getValue()) {
								if (tempMembean.getTestSuiteRepresenation()
										.getName().equals(tsName)) {
									log.debug("Found the Test Suite given by User");
									foundSuite = true;

									TestSuiteOutputBean suiteOutputBean = testSuiteService
											.getTestSuite(tempMembean
													.getMemberId().intValue());
									childBean = suiteOutputBean;
									break;

								}

							}
						}

					}

					// No child matched, so a sub-suite is created under the current suite and also
					// registered as a TESTSUITE member of the parent. Later lookups walk the
					// members list, so this registration is what lets them find the new suite.
					if (!foundSuite) {

						log.debug("Test Suite given by User not found");

						TestSuiteInputBean testSuiteInputBean = new TestSuiteInputBean();
						testSuiteInputBean.setProjectId(projectId);
						testSuiteInputBean.setParentSuiteId(childBean.getID());
						testSuiteInputBean.setTestSuiteName(tsName);
						TestSuiteOutputBean newSuiteBean = testSuiteService.addSubTestSuite(testSuiteInputBean);

						log.debug("Created new Test suite for the given name "
								+ tsName);

						List<Integer> tsIds = new ArrayList<Integer>();
						tsIds.add(childBean.getID());
						testSuiteService.addMember(tsIds, Long.valueOf(newSuiteBean.getID()),
								TestSuiteMemberTypeEnum.TESTSUITE);

						log.debug("Added as member " + tsName);

						childBean = newSuiteBean;

					}

				}

				// After every segment is consumed, childBean is the deepest suite on the path, and
				// the case becomes a TESTCASE member of it.
				log.debug("Adding the test cases to the test suite given by the user : "
						+ childBean.getName());

				List<Integer> tsIds = new ArrayList<Integer>();
				tsIds.add(childBean.getID());
				testSuiteService.addMember(tsIds, tsMemberInputBean.getTestCaseId(),
						TestSuiteMemberTypeEnum.TESTCASE);

			}
		} else {
			// With no suite text, the case goes only to the preselected suite, if any. On update
			// it is first removed from its previous suite under that suite's root.
			log.debug("StringUtils.isNotBlank(testSuiteId) - "
					+ StringUtils.isNotBlank(testSuiteId) + "test suite " + testSuiteId);
			if (StringUtils.isNotBlank(testSuiteId)) {
				if (updateIssue) {
					removeTestCaseFromTestSuite(testSuiteId, null, testCase, projectId);
				}
				log.debug("Add the test cases to the User selected Test Suite");

				List<Integer> tsIds = new ArrayList<Integer>();
				tsIds.add(Integer.valueOf(testSuiteId));
				testSuiteService.addMember(tsIds, tsMemberInputBean.getTestCaseId(),
						TestSuiteMemberTypeEnum.TESTCASE);

			}

		}

	}

	/**
	 * Uses the root name derived from testSuiteId when that id is given, otherwise the rootTSName
	 * argument. For each root suite with that name, it removes the case from the suite that the
	 * root's member map records for the case's issue key.
	 */
	private void removeTestCaseFromTestSuite(String testSuiteId,
			String rootTSName, Issue testCase, Long projectId)
			throws InvalidDataException {
		if (StringUtils.isNotBlank(testSuiteId)) {
			String rootPathId = testSuiteService.getRootPath(Integer.valueOf(testSuiteId));
			StringTokenizer rootPathIdTokenizer = new StringTokenizer(
					rootPathId, "->");
			rootTSName = testSuiteService.getTestSuite(Integer.valueOf(rootPathIdTokenizer.nextToken()))
					.getName();
		}
		List<TestSuiteOutputBean> rootSuites = testSuiteService.getAllRootTestSuites(projectId);
		for (TestSuiteOutputBean suiteBean : rootSuites) {
			if (rootTSName.equals(suiteBean.getName())) {
				Map<String, Integer> tcAndTSuiteMap = testSuiteService.getMemberAndTestSuiteForRootSuite(suiteBean.getID());
				Integer suiteId = tcAndTSuiteMap.get(testCase.getKey());
				if (suiteId!=null) {							
					testSuiteService.removeMember(suiteId, testCase.getId());
				}
			}
		}
	}

	/**
	 * Requirement keys are comma-separated and trimmed, then linked in one call; for example,
	 * "ABC-1, ABC-2" becomes ["ABC-1", "ABC-2"]. Blank text links nothing.
	 */
	private void linkTestCaseWithRequirement(ImportBean caseBean,
			Issue testCase) throws InvalidDataException {

		if (StringUtils.isNotBlank(caseBean.getRequirement())) {
			StringTokenizer stringTokenizer = new StringTokenizer(
					caseBean.getRequirement(), ",");

			List<String> reqs = new ArrayList<String>();

			while (stringTokenizer.hasMoreTokens()) {
				reqs.add(stringTokenizer.nextToken().trim());
			}
			tcrLinkService.linkRequirement(testCase.getKey(), reqs);
		}

	}
	
	/**
	 * Builds one "Test Step" change item per step, whose new value is the formatted step text,
	 * then writes all items as a single change group under the given user. For example, the second
	 * step yields "[Step 2]", the step, "[Expected Result]" and the result on separate lines.
	 */
	private void addChangeLog(Issue testCase,
			List<TestStepInputBean> testStepBeans, ApplicationUser user) {
		GenericValue before = testCase.getGenericValue();
		GenericValue after = testCase.getGenericValue();

		IssueChangeHolder changeHolder = new DefaultIssueChangeHolder();

		ConfigMapOutputBean configMapBean = configService
				.getConfigMapping("synapse.config.testdata");

		boolean showStepData = false;
		// Test data is shown only when the "synapse.config.testdata" mapping exists and its value
		// is exactly "true". A missing mapping or any other value hides it.
		if (configMapBean != null && configMapBean.getValue().equals("true")) {
			showStepData = true;
		}

		for (int index = 0; index < testStepBeans.size(); index++) {
			TestStepInputBean testStepBean = testStepBeans.get(index);

			if (showStepData) {
				changeHolder
						.addChangeItem(new ChangeItemBean(
								"custom",
								"Test Step",
								null,
								null,
								null,
								"[Step " + (index + 1) + "]\n"
										+ testStepBean.getStep()
										+ "\n[Expected Result]\n"
										+ testStepBean.getExpectedResult()
										+ "\n[Test Data]\n"
										+ testStepBean.getStepData()));
			} else {
				changeHolder
						.addChangeItem(new ChangeItemBean(
								"custom",
								"Test Step",
								null,
								null,
								null,
								"[Step " + (index + 1) + "]\n"
										+ testStepBean.getStep()
										+ "\n[Expected Result]\n"
										+ testStepBean.getExpectedResult()));

			}

		}
		ChangeLogUtils.createChangeGroup(user, before, after,
				changeHolder.getChangeItems(), false);
	}


	/**
	 * Deletes every existing step of the case, then adds the steps loaded from the imported row.
	 * The returned list is the helper's bean list, with tcId now set, and addChangeLog uses it.
	 */
	private List<TestStepInputBean> addTestSteps(TestStepInputBean testStep,
			ImportBean caseBean) throws InvalidDataException {
		TestCaseDetailsOutputBean caseDetailsOutputBean = null;

		caseDetailsOutputBean = testStepService.getTestCaseDetails(
				testStep.getTcId());
		
		if(caseDetailsOutputBean.getTestSteps() != null) {
			int stepNo = 1;
			// Existing steps are removed in list order, each passed with a running number 1, 2, 3
			// and so on alongside its id.
			for(TestStepOutputBean stepBean : caseDetailsOutputBean.getTestSteps()) {
				testStepService.removeStep(stepBean.getID(),
						Integer.valueOf(stepNo));
				stepNo++;
			}
		}

		// This must run before getTestStepBeans, which reads the state it loads.
		synapseFieldHelper.loadSynapseFields(caseBean);

		for (TestStepInputBean testStepBean : synapseFieldHelper
				.getTestStepBeans()) {
			testStepBean.setTcId(testStep.getTcId());
			testStepService.addStep(testStepBean,
					true);
		}
		
		return synapseFieldHelper.getTestStepBeans();
	}


	/**
	 * Returns the projects that the Synapse project mapping covers, or all projects when the
	 * mapping does not restrict them. For example, a mapping of ["10000"] keeps only the project
	 * whose id is 10000.
	 */
	public List<Project> getProjects() {
		List<Project> mappedProjects = new ArrayList<Project>();
		ProjectManager pj = ComponentAccessor.getProjectManager();
		List<Project> allProjects = pj.getProjectObjects();
		List<String> mappedProjectIds = synapseConfig
				.getPropertyValues("synapse.config.project.mapping");

		// The full project list is returned when no mapping is stored, when it contains "-1", or
		// when it contains the property key itself as a value.
		if ((mappedProjectIds == null) || mappedProjectIds.contains("-1") || (mappedProjectIds.contains("synapse.config.project.mapping"))) {
			return allProjects;
		}
		
		if (allProjects != null && mappedProjectIds != null) {
			for (Project project : allProjects) {
				// Ids are compared as decimal strings against the stored mapping values.
				if (mappedProjectIds.contains(String.valueOf(project.getId()))) {
					mappedProjects.add(project);
				}
			}
		}
		return mappedProjects;
	}
}
