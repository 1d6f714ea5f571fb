/*
 * Builds a test plan report as an HTML string by loading the plan's test runs, choosing which test
 * cases to show, and rendering them through a Velocity template. getAttachment calls
 * getReportParams, which groups runs per test case, filters cases by run status and tester, and
 * orders the chosen cases by the plan's member list through makeSameOrder. getAttachment then adds
 * the default Velocity parameters, i18n, the date formatter and the builder itself before
 * rendering. The template can call getRunStatusLozenge through the "this" entry.
 */
package com.zalviria.synapse.email;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapse.bean.StatusLozenge;
import com.zalviria.synapse.bean.TestPlanMemberOutputBean;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.enums.TestRunStatusEnum;
import com.zalviria.synapse.service.TestPlanMemberService;
import com.zalviria.synapse.service.TestRunService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class TestPlanReportEmailAttachmentBuilder extends EmailAttachmentBuilder<TestPlanReportEmailAttachmentParam> {

	private static final Logger log = Logger.getLogger(TestPlanReportEmailAttachmentBuilder.class);

	private static final String TEST_PLAN_EXCEL_VIEW_RENDERER_TEMPLATE = "/templates/web/action/report/testplan/test-plan-excel.vm";
	private static final String STATUS_PARAM_ALL = "All";

	private TestRunService testRunService;
	private TestPlanMemberService testPlanMemberService;
	private SynapseConfig synapseConfig;
	private I18nHelper i18n;
	private DateTimeFormatter dateTimeFormatter;

	/**
	 * Looked up from ComponentAccessor in the constructor rather than passed in; used for every
	 * issue lookup in getReportParams.
	 */
	public IssueManager issueManager = null;

	public TestPlanReportEmailAttachmentBuilder(TestPlanMemberService testPlanMemberService,
			TestRunService testRunService, DateTimeFormatter dateTimeFormatter, SynapseConfig synapseConfig) {
		this.testPlanMemberService = testPlanMemberService;
		this.testRunService = testRunService;
		// Bound once, at construction, to the user logged in at that time, with the COMPLETE
		// style.
		this.dateTimeFormatter = dateTimeFormatter.forLoggedInUser().withStyle(DateTimeStyle.COMPLETE);
		issueManager = ComponentAccessor.getIssueManager();
		this.synapseConfig = synapseConfig;

	}

	/**
	 * Throws IllegalStateException when getReportParams returns null, that is when the plan key
	 * matches no issue or loading the runs throws InvalidDataException. The default Velocity
	 * parameters are added after the report parameters, so a default entry with the same name
	 * replaces the report value.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Object getAttachment(final TestPlanReportEmailAttachmentParam emailAttachmentParam) {
		log.debug("getAttachment starts");
		Map<String, Object> velocityParams = getReportParams(emailAttachmentParam.getProjectKey(),
				emailAttachmentParam.getTestPlanKey(), emailAttachmentParam.getTestRunStatuses(),
				emailAttachmentParam.getTester(), emailAttachmentParam.isIncludeUnassigned(),
				emailAttachmentParam.getSource());
		if (velocityParams == null) {
			throw new IllegalStateException("Report parameters unavailable for test plan "
					+ emailAttachmentParam.getTestPlanKey());
		}
		log.debug(" velocityParams srts");
		velocityParams.putAll(getDefaultVelocityParams());
		i18n = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
		velocityParams.put("i18n", i18n);
		velocityParams.put("this", this);
		velocityParams.put("dateTimeFormatter", dateTimeFormatter);
		VelocityManager vm = ComponentAccessor.getVelocityManager();

		String html = vm.getEncodedBody("", TEST_PLAN_EXCEL_VIEW_RENDERER_TEMPLATE, StandardCharsets.UTF_8.displayName(),
				velocityParams);

		log.debug(" html " + html);

		return html;

	}

	/**
	 * testPlanKey and runStatuses must be non-null, since both are dereferenced before any check.
	 * The returned map feeds the template: testCaseSet, cycles, and testCaseDataMap, whose keys
	 * are "<case>_issue" and "<case>_<cycle name>".
	 */
	private Map<String, Object> getReportParams(String projectKey, String testPlanKey, String runStatuses,
			String tester, boolean includeUnassigned, String source) {
		try {
			log.debug("testPlanKey : " + testPlanKey);
			// Upper-casing lets a lower-case plan key still find the issue.
			Issue tpIssue = issueManager.getIssueObject(testPlanKey.toUpperCase());
			if (tpIssue == null)
				return null;
			List<TestRunOutputBean> tRuns = getTestRuns(tpIssue.getId());
			log.debug("tRuns : " + tRuns);
			Set<String> testCaseSet = new LinkedHashSet<String>();
			Set<String> cycles = new LinkedHashSet<String>();
			Map<String, Object> testCaseDataMap = new HashMap<String, Object>();

			Map<String, List<TestRunOutputBean>> tc2RunsMap = new HashMap<String, List<TestRunOutputBean>>();
			// Group runs by test case key, falling back to the run summary
			for (TestRunOutputBean tRun : tRuns) {
				String dataKeyPrefix = "";
				// When the run's test case issue is not found, the run is grouped under its
				// summary instead, and the "<summary>_issue" entry holds null.
				Issue tcIssue = issueManager.getIssueObject(tRun.getTestCaseId());
				if (tcIssue != null)
					dataKeyPrefix = tcIssue.getKey();
				else
					dataKeyPrefix = tRun.getSummary();
				cycles.add(tRun.getCycle().getName());
				testCaseDataMap.put(dataKeyPrefix + "_" + "issue", tcIssue);
				// One entry per case and cycle, e.g. "PROJ-5_Sprint 1"; a later run for the same
				// case and cycle replaces the earlier one here, though both stay in tc2RunsMap.
				testCaseDataMap.put(dataKeyPrefix + "_" + tRun.getCycle().getName(), tRun);
				List<TestRunOutputBean> runList = tc2RunsMap.get(dataKeyPrefix);
				if (runList == null) {
					runList = new ArrayList<TestRunOutputBean>();
					tc2RunsMap.put(dataKeyPrefix, runList);
				}
				runList.add(tRun);
			}
			// The split does not trim, so "Passed, Failed" gives " Failed", which matches no
			// status.
			List<String> runStatusFilter = processStatusParam(Arrays.asList(runStatuses.split(",")));
			log.debug("runStatusFilter : " + runStatusFilter);
			boolean testerFilter = false;
			log.debug("testerNameFilter : " + tester);
			if (StringUtils.isNotBlank(tester)) {
				testerFilter = true;
			}
			boolean includeUnassignedFilter = false;
			log.debug("includeUnassigned " + includeUnassigned);
			if (includeUnassigned) {
				includeUnassignedFilter = true;
			}
			// A case qualifies if any of its runs has a listed status and a tester, and, when a
			// tester filter is set, that tester equals the trimmed filter ignoring case. Runs
			// without a tester never qualify here.
			for (String tcKey : tc2RunsMap.keySet()) {
				List<TestRunOutputBean> runs = tc2RunsMap.get(tcKey);
				boolean recordQualified = false;
				for (TestRunOutputBean tRun : runs) {
					if (runStatusFilter.contains(tRun.getStatus())) {
						if (testerFilter)// If filtered by tester
						{
							if (StringUtils.isNotBlank(tRun.getTesterName())
									&& tester.trim().equalsIgnoreCase(tRun.getTesterName())) {
								recordQualified = true;
							}
						} else {
							if (StringUtils.isNotBlank(tRun.getTesterName())) {
								recordQualified = true;
							}
						}
					}
					if (recordQualified)
						break;
				}
				if (recordQualified) {
					log.debug("recordQualified " + recordQualified);
					testCaseSet.add(tcKey);
				}
			}
			// Adds cases in which some run has a listed status and no run has a tester; a case
			// with any assigned run is never added by this pass, even if the first pass rejected
			// it.
			if (includeUnassignedFilter) {
				for (String tcKey : tc2RunsMap.keySet()) {
					List<TestRunOutputBean> runs = tc2RunsMap.get(tcKey);
					boolean statusMatched = false;
					boolean allUnassigned = true;
					for (TestRunOutputBean tRun : runs) {
						if (runStatusFilter.contains(tRun.getStatus())) {
							statusMatched = true;
						}
						if (StringUtils.isNotBlank(tRun.getTesterName())) {
							allUnassigned = false;
						}
					}
					if (statusMatched && allUnassigned) {
						testCaseSet.add(tcKey);
					}
				}
			}

			List<TestPlanMemberOutputBean> testPlanMemberBeans = testPlanMemberService.getTestPlanMembersComplete(tpIssue,
					ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
			
			// Keys of the plan's members in the order the member service returns them, used only
			// to order the output.
			LinkedHashSet<String> keys = new LinkedHashSet<String>();
			for (TestPlanMemberOutputBean memberBean : testPlanMemberBeans) {
				Issue issue = issueManager.getIssueObject(memberBean.getTcId());
				keys.add(issue.getKey());
			}

			// E.g. member keys [A, B, C] and chosen cases {C, X, A} give [A, C, X].
			Set<String> orderedTestCaseSet = makeSameOrder(keys, testCaseSet);
			Map<String, Object> returnParams = new HashMap<String, Object>();
			returnParams.put("testCaseSet", orderedTestCaseSet);
			returnParams.put("cycles", cycles);
			returnParams.put("testCaseDataMap", testCaseDataMap);
			returnParams.put("source", source);
			returnParams.put("this", this);
			returnParams.put("projectKey", projectKey);
			returnParams.put("tester", tester);
			returnParams.put("includeUnassigned", includeUnassigned);
			returnParams.put("ttEnabled", synapseConfig.isTimeTrackingEnabled());

			return returnParams;
		} catch (InvalidDataException ex) {
			log.error(ex.getMessage());
			log.debug(ex.getMessage(), ex);
		}
		return null;
	}

	private List<TestRunOutputBean> getTestRuns(Long tpId) throws InvalidDataException {
		log.debug("Retrieving test runs for the testplan with id:" + tpId);
		return testRunService.getTestRunsForReport(tpId);
	}

	public TestPlanMemberService getTestPlanMemberService() {
		return testPlanMemberService;
	}

	public void setTestPlanMemberService(TestPlanMemberService testPlanMemberService) {
		this.testPlanMemberService = testPlanMemberService;
	}

	public SynapseConfig getSynapseConfig() {
		return synapseConfig;
	}

	public void setSynapseConfig(SynapseConfig synapseConfig) {
		this.synapseConfig = synapseConfig;
	}

	/**
	 * Returns target unchanged when either set is null or empty. Otherwise keys of source that are
	 * in target come first, in source order; target keys missing from source, such as
	 * summary-keyed cases, follow in HashSet iteration order, which is not stable.
	 */
	private Set<String> makeSameOrder(LinkedHashSet<String> source, Set<String> target) {

		if (source == null || source.size() == 0 || target == null || target.size() == 0)
			return target;
		LinkedHashSet<String> orderedSet = new LinkedHashSet<String>();
		LinkedHashSet<String> foundSet = new LinkedHashSet<String>();
		for (Iterator iterator = source.iterator(); iterator.hasNext();) {
			String key = (String) iterator.next();
			if (target.contains(key)) {
				orderedSet.add(key);
				foundSet.add(key);
			}
		}
		if (foundSet.size() == target.size()) {
			return orderedSet;
		}
		Set<String> remainingItems = new HashSet<String>();
		remainingItems.addAll(target);
		remainingItems.removeAll(foundSet);
		orderedSet.addAll(remainingItems);
		return orderedSet;
	}

	private Map<String, Object> getDefaultVelocityParams() {
		return ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
	}

	/**
	 * If "All" appears anywhere in the list, the list is replaced by the five status names below;
	 * otherwise it is returned as given. Entries are compared exactly against each run's status
	 * string.
	 */
	private List<String> processStatusParam(List<String> params) {
		log.debug("Processing 'All' option selection");
		if (params.contains(STATUS_PARAM_ALL)) {
			log.debug("in 'All' option selection");
			List<String> newParamList = new ArrayList<String>();
			newParamList.add(TestRunStatusEnum.BLOCKED.getName());
			newParamList.add(TestRunStatusEnum.FAILED.getName());
			newParamList.add(TestRunStatusEnum.NOT_APPLICABLE.getName());
			newParamList.add(TestRunStatusEnum.NOT_TESTED.getName());
			newParamList.add(TestRunStatusEnum.PASSED.getName());
			return newParamList;
		} else
			return params;
	}

	/**
	 * Called from the template through the "this" parameter to turn a run status into its lozenge
	 * markup.
	 */
	public String getRunStatusLozenge(String status) {
		return StatusLozenge.getStatusLozenge(status).getLozenge();
	}
}
