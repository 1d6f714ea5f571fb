/*
 * Builds the HTML body of a scheduled test plan report email from a subscription's saved filter.
 * buildBodyParam reads the filter's query string into a TestPlanReportEmailBodyParam.
 * getBodyContent passes those values to getReportParams, which loads the plan's test runs, groups
 * them per test case, keeps the test cases that match the status and tester options, and orders
 * them like the plan's members. The result is merged with Jira's default Velocity parameters and
 * rendered through one template. The builder itself is put into the template as "this", so the
 * template can call getRunStatusLozenge, getDefectKeys and the two getters.
 */
package com.zalviria.synapse.email;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapse.bean.StatusLozenge;
import com.zalviria.synapse.bean.SubscriptionOutputBean;
import com.zalviria.synapse.bean.TestPlanMemberOutputBean;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.filter.SynapseFilterOutputBean;
import com.zalviria.synapse.core.filter.service.SynapseFilterService;
import com.zalviria.synapse.enums.TestRunStatusEnum;
import com.zalviria.synapse.service.TestPlanMemberService;
import com.zalviria.synapse.service.TestRunService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class TestPlanReportEmailBodyBuilder extends EmailBodyBuilder {
	private final static Logger log = Logger.getLogger(TestPlanReportEmailBodyBuilder.class);
	private static final String TEST_PLAN_EXCEL_VIEW_RENDERER_TEMPLATE = "/templates/web/action/report/testplan/test-plan-email.vm";
	private static final String STATUS_PARAM_ALL = "All";

	private final TestRunService testRunService;
	private final TestPlanMemberService testPlanMemberService;
	private final SynapseConfig synapseConfig;
	private final I18nHelper i18n;
	private final DateTimeFormatter dateTimeFormatter;
	private final IssueManager issueManager;
	private final UserManager userManager;
	private final SynapseFilterService synapseFilterService;

	public TestPlanReportEmailBodyBuilder(TestPlanMemberService testPlanMemberService, TestRunService testRunService, 
			SynapseFilterService synapseFilterService, DateTimeFormatter dateTimeFormatter,
			SynapseConfig synapseConfig, I18nHelper i18n, UserManager userManager) {
		this.testPlanMemberService = testPlanMemberService;
		this.testRunService = testRunService;
		this.synapseFilterService = synapseFilterService;
		// The formatter is bound here to the user logged in when the builder is constructed, not
		// to the subscription's user.
		this.dateTimeFormatter = dateTimeFormatter.forLoggedInUser().withStyle(DateTimeStyle.COMPLETE);
		issueManager = ComponentAccessor.getIssueManager();
		this.synapseConfig = synapseConfig;
		this.i18n = i18n;
		this.userManager = userManager;
	}

	@Override
	public EmailBodyParam buildBodyParam(Object param) {
		// param must be a SubscriptionOutputBean, or the cast throws ClassCastException.
		SubscriptionOutputBean subscription = (SubscriptionOutputBean) param;
		SynapseFilterOutputBean filter = null;
		try {
			filter = this.synapseFilterService.getFilter(subscription.getFilterId());
			log.debug("Filter is :" + filter);
			if (filter == null)
				return null;
			TestPlanReportEmailBodyParam emailBodyParam = new TestPlanReportEmailBodyParam();
			String filterQuery = filter.getFilterQuery();
			// The query is a list of "name:value" pairs separated by semicolons. For example,
			// "testPlanKey:TP-1;runStatus:Failed,Passed;tester:jdoe" sets the plan key, the status
			// string "Failed,Passed" and the tester.
			String filterEntries[] = filterQuery.split(";");
			if(filterEntries != null && filterEntries.length > 0) {
				for(String keyValue : filterEntries) {
					String data[] = keyValue.split(":");
					// A pair is skipped if it has a blank value or does not split into exactly two
					// parts, such as a value that contains a colon. Unknown names are also
					// ignored, so the field keeps its default of null or false.
					if(data.length == 2 && StringUtils.isNotBlank(data[1])) {
						switch(data[0]) {
							case "testPlanKey" : {
								emailBodyParam.setTestPlanKey(data[1]);
								break;
							}
							case "runStatus" : {
								emailBodyParam.setTestRunStatuses(data[1]);
								break;
							}
							case "tester" : {
								emailBodyParam.setTester(data[1]);
								break;
							}
							case "includeUnassigned" : {
								emailBodyParam.setIncludeUnassigned(Boolean.valueOf(data[1]));
								break;
							}
						}
					}
				}
			}
			else {
				return null;
			}
			// The filter owner's id is parsed as a long. If no user has that id, the param's user
			// stays null.
			Optional<ApplicationUser> userOptional = this.userManager.getUserById(Long.valueOf(filter.getUser()));
			if(userOptional.isPresent()) {
				emailBodyParam.setUser(userOptional.get());
			}
			return emailBodyParam; 
		}
		catch(InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
		}
		return null;
	}

	@Override
	public <T extends EmailBodyParam> String getBodyContent(T param) {
		log.debug("getBodyContent starts");
		TestPlanReportEmailBodyParam emailBodyParam = (TestPlanReportEmailBodyParam) param;
		// buildBodyParam sets neither projectKey nor source, so both reach the template as null
		// unless the caller sets them.
		Map<String, Object> velocityParams = getReportParams(emailBodyParam.getProjectKey(), emailBodyParam.getTestPlanKey(), 
				emailBodyParam.getTestRunStatuses(), emailBodyParam.getTester(), emailBodyParam.isIncludeUnassigned(),
				emailBodyParam.getSource(), emailBodyParam.getUser());
		// A null map means either the test plan issue was not found or loading its runs threw
		// InvalidDataException.
		if(velocityParams == null) {
			throw new IllegalStateException("Report parameters unavailable for test plan " + emailBodyParam.getTestPlanKey());
		}
		log.debug(" velocityParams srts");
		// putAll overwrites keys that already exist, so a Jira default with the same name replaces
		// a report value. The three puts that follow then override any defaults with those names.
		velocityParams.putAll(getDefaultVelocityParams());
		velocityParams.put("i18n", i18n);
		velocityParams.put("this", this);
		velocityParams.put("dateTimeFormatter", this.dateTimeFormatter);
		// Setting the Jira base URL as contextPath lets links built from req.contextPath in the
		// template become absolute, as an email needs.
		Request req = new Request();
		String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
		req.setContextPath(baseUrl);
		velocityParams.put("req", req);
		VelocityManager vm = ComponentAccessor.getVelocityManager();

		String html = vm.getEncodedBody("", TEST_PLAN_EXCEL_VIEW_RENDERER_TEMPLATE, StandardCharsets.UTF_8.displayName(), velocityParams);
		log.debug(" html "+html);
		return html;
	}

	private Map<String, Object> getReportParams(String projectKey, String testPlanKey, String runStatuses,
			String tester, boolean includeUnassigned, String source, ApplicationUser user) {
		try {
			log.debug("testPlanKey : "+testPlanKey);
			// testPlanKey must be non-null; it is upper-cased before the lookup.
			Issue tpIssue = this.issueManager.getIssueObject(testPlanKey.toUpperCase());
			if(tpIssue == null) {
				return null;
			}
			List<TestRunOutputBean> tRuns = getTestRuns(tpIssue.getId());
			log.debug("tRuns : "+tRuns);
			Set<String> testCaseSet = new LinkedHashSet<String>();
			Set<String> cycles = new LinkedHashSet<String>();
			Map<String, Object> testCaseDataMap = new HashMap<String, Object>();
			Map<String, List<TestRunOutputBean>> tc2RunsMap = new HashMap<String, List<TestRunOutputBean>>();
			for(TestRunOutputBean tRun : tRuns) {
				tRun.setContextUser(user);
		    	// Runs are grouped by test case key, or by the run summary when the test case
		    	// issue is missing. testCaseDataMap stores "<key>_issue" (which may be null) and
		    	// "<key>_<cycle>". For example, a TC-5 run in cycle "Sprint 1" is stored under
		    	// "TC-5_Sprint 1", and a later run with the same key and cycle overwrites it.
		    	String dataKeyPrefix = "";
		    	Issue tcIssue = this.issueManager.getIssueObject(tRun.getTestCaseId());
		    	if(tcIssue != null) {
		    		dataKeyPrefix = tcIssue.getKey();
		    	}
		    	else {
		    		dataKeyPrefix = tRun.getSummary();
		    	}
		    	cycles.add(tRun.getCycle().getName());
		    	testCaseDataMap.put(dataKeyPrefix+"_issue", tcIssue);
		    	testCaseDataMap.put(dataKeyPrefix+"_"+tRun.getCycle().getName(), tRun);
		    	
		    	List<TestRunOutputBean> runList = tc2RunsMap.get(dataKeyPrefix);
		    	if(runList == null) {
		    		runList = new ArrayList<TestRunOutputBean>();
		    		tc2RunsMap.put(dataKeyPrefix, runList);
		    	}
		    	runList.add(tRun);
			}
			// When no status string is given, all statuses are used. "All" anywhere in the list
			// also expands to the five named statuses, so "Failed,All" selects all five.
			List<String> runStatusFilter = processStatusParam(runStatuses != null ? Arrays.asList(runStatuses.split(",")) : Arrays.asList(STATUS_PARAM_ALL));
			log.debug("runStatusFilter : "+runStatusFilter);
			
			boolean testerFilter = false;
			log.debug("testerNameFilter : "+tester);
			if(StringUtils.isNotBlank(tester)) {
				testerFilter = true;
			}
			
			boolean includeUnassignedFilter = false;
			log.debug("includeUnassigned "+includeUnassigned);
			if(includeUnassigned) {
				includeUnassignedFilter = true;
			}
			
			// A test case qualifies if any of its runs has a matching status and a non-blank
			// tester. With a tester filter, that tester must also equal the trimmed filter value,
			// ignoring case. Runs with no tester never qualify in this pass.
			for(String tcKey : tc2RunsMap.keySet()) {
				List<TestRunOutputBean> runs = tc2RunsMap.get(tcKey);
				boolean recordQualified = false;
				for(TestRunOutputBean tRun : runs) {
					if(runStatusFilter.contains(tRun.getStatus())) {
						if(testerFilter) {
							if(StringUtils.isNotBlank(tRun.getTesterName())) {
								if(tester.trim().equalsIgnoreCase(tRun.getTesterName())) {
									recordQualified = true;
								}
							}
						}
						else {
							if(StringUtils.isNotBlank(tRun.getTesterName())) {
								recordQualified = true;
							}
						}
					}
					if(recordQualified) break;
				}
				if(recordQualified) {
					log.debug("recordQualified "+recordQualified);
					testCaseSet.add(tcKey);
				}
			}
			
			// This second pass adds only test cases where no run has a tester and at least one run
			// matches the status filter. A case with some assigned runs can only come from the
			// first pass.
			if(includeUnassignedFilter) {
				for(String tcKey : tc2RunsMap.keySet()) {
					List<TestRunOutputBean> runs = tc2RunsMap.get(tcKey);
					boolean statusMatched = false;
					boolean allUnassigned = true;
					for(TestRunOutputBean tRun : runs) {
						if(runStatusFilter.contains(tRun.getStatus())) {
							statusMatched = true;
						}
						if(StringUtils.isNotBlank(tRun.getTesterName())) {
							allUnassigned = false;
						}
					}
					if(statusMatched && allUnassigned) {
						testCaseSet.add(tcKey);
					}
				}
			}

			// The plan's member order, mapped to issue keys, decides the order of rows in the
			// report.
			List<TestPlanMemberOutputBean> testPlanMemberBeans = this.testPlanMemberService.getTestPlanMembersComplete(tpIssue, user); 
			LinkedHashSet<String> keys = new LinkedHashSet<String>();
			Issue issue;
			for(TestPlanMemberOutputBean memberBean : testPlanMemberBeans) {
				issue = this.issueManager.getIssueObject(memberBean.getTcId());
				keys.add(issue.getKey());
			}
			// testCaseSet was filled while iterating HashMap keys, so its order is arbitrary until
			// it is reordered here.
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
			returnParams.put("ttEnabled", this.synapseConfig.isTimeTrackingEnabled());
			return returnParams;
		} 
		catch (InvalidDataException ex) {
			log.error(ex.getMessage());
			log.debug(ex.getMessage(), ex);
		}
		return null;
	}

	private List<TestRunOutputBean> getTestRuns(Long tpId) throws InvalidDataException {
		Long testPlanId = tpId;
		log.debug("Retrieving test runs for the testplan with id:"+ testPlanId);
		return this.testRunService.getTestRunsForReport(testPlanId);
	}

	public TestPlanMemberService getTestPlanMemberService() {
		return this.testPlanMemberService;
	}

	public SynapseConfig getSynapseConfig() {
		return this.synapseConfig;
	}
	
	/**
	 * Returns target's items in source's order, followed by target items that are not in source,
	 * in target's own order. For example, source [A,B,C] and target {C,X,A} give [A,C,X]. If
	 * either set is null or empty, target is returned as it is.
	 */
	private Set<String> makeSameOrder(LinkedHashSet<String> source, Set<String> target) {
		if(source == null || source.size() == 0 || target == null || target.size() == 0) {
			return target;
		}
		LinkedHashSet<String> orderedSet = new LinkedHashSet<String>();
		LinkedHashSet<String> foundSet = new LinkedHashSet<String>();
		Iterator<String> iterator = source.iterator();
		String key;
		while (iterator.hasNext()) {
			key = iterator.next();
			if(target.contains(key)) {
				orderedSet.add(key);
				foundSet.add(key);
			}
			
		}
		// If every target item was found in source, the remaining-items step is not needed.
		if(foundSet.size() == target.size()) {
			return orderedSet;
		}
		Set<String> remainingItems = new LinkedHashSet<String>();
		remainingItems.addAll(target);
		remainingItems.removeAll(foundSet);
		orderedSet.addAll(remainingItems);
		return orderedSet;
	}
	
	private Map<String, Object> getDefaultVelocityParams() {
		return ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
	}

	/**
	 * Status names are compared as given, so any value other than "All" must match
	 * TestRunStatusEnum names exactly to select runs.
	 */
	private List<String> processStatusParam(List<String> params) {
		log.debug("Processing 'All' option selection");
		if(params.contains(STATUS_PARAM_ALL)) {
			log.debug("in 'All' option selection");
			List<String> newParamList = new ArrayList<String>();
			newParamList.add(TestRunStatusEnum.BLOCKED.getName());
			newParamList.add(TestRunStatusEnum.FAILED.getName());
			newParamList.add(TestRunStatusEnum.NOT_APPLICABLE.getName());
			newParamList.add(TestRunStatusEnum.NOT_TESTED.getName());
			newParamList.add(TestRunStatusEnum.PASSED.getName());
			return newParamList;
		}
		return params;
	}

	/**
	 * Called from the template with a run's status to render its lozenge markup.
	 */
	public String getRunStatusLozenge(String status) {
		return StatusLozenge.getStatusLozenge(status).getLozenge();
	}

	/**
	 * Removes the first and last characters and all spaces, for example "[D-1, D-2]" becomes
	 * "D-1,D-2". Null or blank input returns an empty string.
	 */
	public String getDefectKeys(String rawKeys) {
		if(rawKeys != null && rawKeys.trim().length() > 0) {
			return rawKeys.substring(1, rawKeys.length() - 1).replaceAll(" ", "");
		}
		return "";
	}

	/**
	 * Holds only contextPath and is exposed to the template as "req".
	 */
	class Request {
		private String contextPath;

		public String getContextPath() { return contextPath; }

		public void setContextPath(String contextPath) { this.contextPath = contextPath; }
	}
}
