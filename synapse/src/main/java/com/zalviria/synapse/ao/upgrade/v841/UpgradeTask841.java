/*
 * Runs as an Active Objects upgrade that first migrates the TestCaseDetails table and then walks
 * every test case issue in the projects named by the stored project mapping. For each test case it
 * derives a forecast from the efforts of runs in Draft, Active or Completed cycles, or from the
 * stored estimate when none is recorded, and writes it to that test case's TestCaseDetails row. It
 * then copies the status of the run with the most recent "Status" history row into a single-choice
 * select custom field and reindexes the issue. A failure in one test case's forecast is logged and
 * the loop moves on. Any exception that escapes the project or search stage is logged by upgrade
 * and not rethrown.
 */
package com.zalviria.synapse.ao.upgrade.v841;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.issue.index.IssueIndexingService;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.bean.PagerFilter;
import com.zalviria.synapse.constant.SynapseIssueType;
import com.zalviria.synapse.enums.TestRunStatusEnum;
import com.zalviria.synapse.helper.CustomFieldHelper;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.log4j.Logger;

public class UpgradeTask841 implements ActiveObjectsUpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask841.class);
	private final SearchService searchService;
	private final ProjectManager projectManager;
	private final IssueManager issueManager;
	private final IssueIndexingService issueIndexingService;
	
	private final JiraAuthenticationContext authenticationContext;
	/**
	 * Resolves both the custom field's display name and the option label written into it, so the
	 * option text must match this helper's locale.
	 */
	private final I18nHelper i18n;
	
	public UpgradeTask841(SearchService searchService,
			ProjectManager projectManager,
			JiraAuthenticationContext authenticationContext,
			I18nHelper i18n,
			IssueManager issueManager,
			IssueIndexingService issueIndexingService) {
		this.searchService = searchService;
		this.projectManager = projectManager;
		this.authenticationContext = authenticationContext;
		this.i18n = i18n;
		this.issueManager = issueManager;
		this.issueIndexingService = issueIndexingService;
	}
	
	@Override
	public ModelVersion getModelVersion() {
		// Active Objects compares this version with the stored model version to decide whether the
		// task applies.
		return ModelVersion.valueOf("841");
	}

	@Override
	public void upgrade(ModelVersion modelVersion, ActiveObjects ao) {
	    log.info("Performing Synapse Upgrade Task to version 8.4.1.x");
	    try {
	    	// The schema migration must come before the data pass, because the forecast is written
	    	// to TestCaseDetails columns as they are declared by the entity.
	    	ao.migrate(TestCaseDetails.class);
	    	upgradeTestCaseDetails(ao);
	    	log.info("Performing Synapse Upgrade Task to version 8.4.1.x - Completed successfully");
	    } catch (Exception ex) {
	    	log.error(ex.getMessage(), ex);
	    	log.error("Performing Synapse Upgrade Task to version 8.4.1.x - Aborted with error; ");
	    }
	}
	
	/**
	 * Picks the status from the test run returned by getLatestTestRunForTestCase. It maps that
	 * status to a message key and stores the translated text as the selected option. Any exception
	 * is logged here, so the caller's loop continues with the next test case.
	 */
	private void upgradeTestRunStatusInCustomField(Issue testCase, ActiveObjects activeObjects) {
		log.debug("Updating the custom field Run Status with the latest run status - starts..");
		List<String> requiredFields = new ArrayList<String>();
		requiredFields.add("latestStatus");

		try {
			List<TestRun> runEntities = getLatestTestRunForTestCase(testCase.getId(), activeObjects);
			String status = "";
			
			if (runEntities != null && runEntities.size() > 0) {
				status = runEntities.get(0).getStatus();

				MutableIssue testCaseIssue = issueManager.getIssueObject(testCase.getId());
				CustomField cf = CustomFieldHelper.getCustomFieldByName(i18n.getText("synapse.latest.execution.status.customfield.name"),testCaseIssue);
				if(cf != null){
					// A status matching the enum uses the enum's key. Otherwise it is lowercased
					// into a key, so "Foo" becomes "synapse.status.testrun.foo" before i18n
					// lookup.
					TestRunStatusEnum testRunStatusEnum = TestRunStatusEnum.getEnum(status);

					if(testRunStatusEnum != null){
						status = testRunStatusEnum.getKey();
					} else {
						status = "synapse.status.testrun." + status.toLowerCase();
					}
					log.debug("CustomField " + cf.getName());
					testCaseIssue = CustomFieldHelper.setSelectListSingleChoice(i18n.getText(status), cf, testCaseIssue);
					log.info("Updated latest run status : " + status + " for the test case " + testCase.getKey());
				}
				// Whenever a run exists the issue is saved, without dispatching events or sending
				// mail, and reindexed so searches see the new value. Index failures are only
				// logged at debug level.
				Issue issue = ComponentAccessor.getIssueManager().updateIssue(authenticationContext.getLoggedInUser(), testCaseIssue, EventDispatchOption.DO_NOT_DISPATCH, false);
				try {
					issueIndexingService.reIndex(issue);
				} catch (IndexException e) {
					log.debug(e.getMessage(), e);
				}
			}
			log.debug("Updating the custom field Run Status with the latest run status - completed successfully..");
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Returns an empty list rather than null when the id is null, the issue does not exist or no
	 * run matches, so callers can test the size alone.
	 */
	private List<TestRun> getLatestTestRunForTestCase(Long tcId, ActiveObjects activeObjects)
			 {

		TestRun[] tRunEntities = null;
		
		if (tcId != null) {
			Issue tcIssue = issueManager.getIssueObject(tcId);
			if (tcIssue != null) {
				log.debug("Retrieving Latest TestRuns for testcase with Id :"
						+ tcId);

				tRunEntities = getLatestTestRunEntity(tcId,"Status", activeObjects);

				if (tRunEntities != null && tRunEntities.length > 0) {
					return Arrays.asList(tRunEntities);
				} else {
					log.debug("No test runs found!");
				}
			} else {
				log.debug("testcaseIssue received is Invalid");
			}
		} else {
			log.debug("testcaseIssue argument received as NULL");
		}
		return Collections.emptyList();
	}
	
	/**
	 * Joins runs to their history rows and keeps only rows whose ACTIVITY_TYPE equals the given
	 * text. Ordering by history ID descending with limit 1 yields at most one run, the one with
	 * the newest such history row.
	 */
	private TestRun[] getLatestTestRunEntity(Long testCaseId, String status, ActiveObjects activeObjects) {

		Query query = Query
				.select()
				.join(TestRunHistory.class,
						"TRUN.ID = TRH.TEST_RUN_ID")
				.alias(TestRunHistory.class, "TRH")
				.alias(TestRun.class, "TRUN")
				.where("TC_ID = " + testCaseId
						+ " and "
						+ "TRH.ACTIVITY_TYPE = '" + status+"'")
				.order("TRH.ID DESC").limit(1);
		return activeObjects.find(TestRun.class, query);
	}

	/**
	 * Gets the project list once, then runs the test case search once per project. Forecast and
	 * status updates for each issue are independent, so a forecast exception does not stop the
	 * status update.
	 */
	private void upgradeTestCaseDetails(ActiveObjects ao) {
		ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
		List<Project> mappedProjects = getMappedProjects(ao);
		if(mappedProjects != null && mappedProjects.size() > 0) {
			for(Project project : mappedProjects) {
				List<Issue> testCases =  getTestCasesInJIRA(user, project);
				if(testCases != null && testCases.size() > 0) {
					for(Issue testCase : testCases) {
						try {
							Long forecast = calculateForecast(testCase.getId(), ao);
							updateTestCaseForecast(testCase.getId(), forecast, ao);
							log.info("Forecast for Test case ID:" + testCase.getId()
									+ " is updated to " + forecast);
						} catch(Exception ex) {
							log.error(ex.getMessage(), ex);
						}
						upgradeTestRunStatusInCustomField(testCase, ao);
					}
					
				}
			}
		}
	}
	
	/**
	 * Returns false only for a null id or when no row can be created. A missing TestCaseDetails
	 * row is created with type MANUAL before the forecast is saved.
	 */
	public boolean updateTestCaseForecast(Long issueId, Long forecast, ActiveObjects ao)
	{
		log.debug("Updating test case forecast to :" + forecast + " for issue:" + issueId);
		if(issueId == null) return false;
		
		TestCaseDetails tcDetails = getTestCaseDetailsEntity(issueId, ao);
		if(tcDetails == null) {
			tcDetails = createTestCaseDetails(issueId, TestCaseDetails.MANUAL, ao);
			if(tcDetails == null) return false;
		}
		tcDetails.setForecast(forecast);
		tcDetails.save();
		
		return true;
	}
	
	private TestCaseDetails createTestCaseDetails(Long issueId, Integer type, ActiveObjects activeObjects) {
		log.debug("Creating testcase detail for test case id:" + issueId + " with type:" + type);
		
		return activeObjects.create(TestCaseDetails.class,	new DBParam("TC_ID", issueId),
				new DBParam("TYPE", type));
	}
	
	
	/**
	 * Averages positive efforts over the runs that have them, using integer division. Efforts 30,
	 * 0, null and 50 give 80/2 = 40, and 10 and 15 give 12. A zero effort counts as recorded but
	 * adds no run, so runs with only zero efforts give 0 and not the estimate.
	 */
	public Long calculateForecast(Long testCaseId, ActiveObjects ao)
		 {
		
		List<TestRunOutputBean> testRunBeans = getNonAbortedTestRuns(testCaseId, ao);
		if(testRunBeans != null && testRunBeans.size() > 0) {
			Long forecast = Long.valueOf("0");
			Long effortsForForecast = Long.valueOf("0");
			int runCounter = 0;
			boolean atleastOneRunWithEffort = false;
			
			for(TestRunOutputBean testRunBean : testRunBeans) {
				if(testRunBean.getEffort() != null) {
					if(testRunBean.getEffort() > 0) {
						effortsForForecast += testRunBean.getEffort();
						runCounter++;
					}
					atleastOneRunWithEffort = true;
				}
			}
			
			// Without any recorded effort the estimate is used as the forecast
			if(!atleastOneRunWithEffort) {
				// With runs but no effort values, the estimate (or 0) becomes the sum and the
				// counter becomes 1, so the forecast equals the estimate. Without a details row
				// the counter stays 0 and the forecast is 0.
				TestCaseDetailsOutputBean testCaseDetailsBean = getTestCaseDetails(testCaseId, ao);
				if(testCaseDetailsBean != null) {
					effortsForForecast = (testCaseDetailsBean.getEstimate() != null) ? testCaseDetailsBean.getEstimate().longValue() : 0L;
					runCounter++;
				}
			}
			
			if(runCounter > 0) {
				forecast = effortsForForecast/runCounter;
			}
			
			return forecast;
		} else {
			// No qualifying runs at all: the estimate is returned directly, or 0 when the details
			// row or its estimate is missing.
			TestCaseDetailsOutputBean testCaseDetailsBean = getTestCaseDetails(testCaseId, ao);
			if(testCaseDetailsBean != null) {
				return (testCaseDetailsBean.getEstimate() != null) ? testCaseDetailsBean.getEstimate().longValue() : 0L;
			}
		}
		return 0L;
	}
	
	/**
	 * Wraps the entity in an output bean and returns null when no TestCaseDetails row exists for
	 * the issue.
	 */
	public TestCaseDetailsOutputBean getTestCaseDetails(Long issueId, ActiveObjects activeObjects)
			 {
		log.debug("Retrieving details for the testcase issue : " + issueId);
		
		TestCaseDetails testCaseDetails = getTestCaseDetailsEntity(issueId, activeObjects);
		TestCaseDetailsOutputBean testCaseDetailsBean = null;
		
		if(testCaseDetails != null){
			testCaseDetailsBean = new TestCaseDetailsOutputBean(
					testCaseDetails);
		} else {
			log.debug("No TestCase details found for " + issueId);
		}
		log.debug("Returning TestCase Beans :" + testCaseDetailsBean);

		return testCaseDetailsBean;
	}
	
	private TestCaseDetails getTestCaseDetailsEntity(Long issueId, ActiveObjects activeObjects) {
		log.debug("Retrieving TestCaseDetails for issue :" + issueId);
		
		// TC_ID is bound as a parameter. If several rows match, only the first one returned is
		// used.
		TestCaseDetails[] testCaseDetailsArr = activeObjects
				.find(TestCaseDetails.class,
						Query.select().where(
								"TC_ID = ?", issueId));
		
		if(testCaseDetailsArr != null && testCaseDetailsArr.length > 0) {
			return testCaseDetailsArr[0];
		}
		
		return null;
	}
	
	/**
	 * Limits runs to cycles whose status is Draft, Active or Completed. It always returns a list,
	 * which is empty when nothing matches.
	 */
	public List<TestRunOutputBean> getNonAbortedTestRuns(Long testCaseId,
			ActiveObjects activeObjects) {
		log.debug("Retrieving TestRuns for testcase with Id :"
				+ testCaseId);
		List<TestRunOutputBean> tRunBeans = new ArrayList<TestRunOutputBean>();
		TestRun[] tRuns = getTestRunEntities(testCaseId, Lists.newArrayList("Draft", "Active", "Completed"), activeObjects);

		if (tRuns != null && tRuns.length > 0) {
			for (TestRun tRun : tRuns) {
				TestRunOutputBean tRunBean = new TestRunOutputBean(tRun);
				tRunBeans.add(tRunBean);
			}
		} else {
			log.debug("No test runs found!");
		}
		return tRunBeans;
	}
	
	/**
	 * Null or empty statuses drop the status filter entirely. In both branches runs are ordered by
	 * cycle ID ascending.
	 */
	private TestRun[] getTestRunEntities(Long testCaseId, List<String> cycleStatuses, ActiveObjects activeObjects) {
		if (cycleStatuses == null || cycleStatuses.size() == 0) {
			Query query = Query
					.select()
					.join(TestCycle.class,
							"TEST_CYCLE_ID = CYC.ID")
					.alias(TestCycle.class, "CYC")
					.where("TC_ID = ?", testCaseId)
					.order("CYC.ID ASC");
			return activeObjects.find(TestRun.class, query);
		} else {
			Function<String, String> quotedString = new Function<String, String>() {
				@Override
				public String apply(String i) {
					return (new StringBuffer("'").append(i).append("'"))
							.toString();
				}
			};

			// Builds a comma separated list of quoted statuses for the IN clause
			String cStatuses = Lists.transform(cycleStatuses, quotedString)
					.toString();
			// The list's toString gives "['Draft', 'Active', 'Completed']". Cutting the first and
			// last characters leaves "'Draft', 'Active', 'Completed'", which is ready for IN
			// (...).
			cStatuses = cStatuses.substring(1, cStatuses.length() - 1);

			Query query = Query
					.select()
					.join(TestCycle.class,
							"TEST_CYCLE_ID = CYC.ID")
					.alias(TestCycle.class, "CYC")
					.where("TC_ID = ? AND CYC.STATUS in ("
							+ cStatuses + ")", testCaseId)
					.order("CYC.ID ASC");
			return activeObjects.find(TestRun.class, query);
		}
	}
	

	/**
	 * Returns an empty list, never null, when no mapping row exists.
	 */
	private List<Project> getMappedProjects(ActiveObjects ao) {
		List<String> mappedProjectIds = getPropertyValues(ao, "synapse.config.project.mapping");
		List<Project> mappedProjects = new ArrayList<Project>();
		
		if(mappedProjectIds != null) {
			// A mapping of exactly "-1" means every project. Any other value is read as a list of
			// numeric project ids.
			if(mappedProjectIds.size() == 1 && "-1".equals(mappedProjectIds.get(0))) {
				List<Project> projects = projectManager.getProjects();
				if(projects != null && projects.size() > 0) {
					for(Project project : projects) {
						mappedProjects.add(project);
					}
				}
			}
			else {
				for(String projectId : mappedProjectIds) {
					// A non-numeric id throws NumberFormatException. Because it is not caught
					// here, the whole upgrade pass ends in upgrade's catch. Ids with no matching
					// project are skipped.
					Project project = projectManager.getProjectObj(Long.valueOf(projectId.trim()));
					if(project != null) {
						mappedProjects.add(project);
					}
				}
			}
		} else {
			log.info("Project mapping is null in Synapse");
		}
		return mappedProjects;
	}
	
	public List<Issue> getTestCasesInJIRA(ApplicationUser user, Project project){
		SearchResults searchResults = null;
		
		JqlClauseBuilder jqlClauseBuilder = JqlQueryBuilder.newClauseBuilder();
		// The test case issue type is stored as an id in application properties and turned into a
		// name for JQL. If no issue type matches, no search runs and the list is empty.
		String tcType = getIssueTypeNameById(ComponentAccessor.getApplicationProperties().getString(SynapseIssueType.TEST_CASE.getKey()));
		if(tcType != null ){
			jqlClauseBuilder.issueType(tcType);
			com.atlassian.query.Query query = jqlClauseBuilder.and().project(project.getKey()).buildQuery();
			
			try{
				// Permission checks are bypassed and the unlimited pager returns every match, so
				// all test cases in the project are processed whatever the user can see.
				searchResults = searchService.searchOverrideSecurity(user, query, PagerFilter.getUnlimitedFilter());		
			} catch (SearchException e) {
				log.error("Test case search failed for the project " + project.getKey() + "; its test cases are skipped", e);
			}
		}
		if (searchResults != null) {
			return searchResults.getIssues();
		}
		return Collections.emptyList();
	}
	
	/**
	 * Returns null when no config row matches. Otherwise it splits the stored value on commas and
	 * trims each entry, so "10000, 10001" becomes ["10000", "10001"].
	 */
	private List<String> getPropertyValues(ActiveObjects ao, String key) {
		log.debug("Getting values from storage for Key : " + key);
		ConfigMap[] configMappings = ao.find(ConfigMap.class, Query.select()
				.where("KEY = ?", "synapse.config.project.mapping"));

		if (configMappings != null && configMappings.length > 0) {
			ConfigMapBean configMapBean = new ConfigMapBean();
			configMapBean.setID(configMappings[0].getID());
			configMapBean.setKey(configMappings[0].getKey());
			configMapBean.setValue(configMappings[0].getValue());
			configMapBean.setType(configMappings[0].getType());

			// Overriding toString removes the list brackets, so ["1", "2"] prints as "1, 2".
			List<String> values = new ArrayList<String>() {
				@Override
				public String toString() {
					String retStr = super.toString();
					return retStr.substring(1, retStr.length() - 1);
				}
			};
			
			String pValue = configMapBean.getValue();
			log.debug("Value fetched from db :" + pValue);
			
			String[] vArr = pValue.split(",");
			
			for (String v : vArr) {
				values.add(v.trim());
			}
			
			// For the requirement and bug keys, ids are replaced by issue type names. Ids with no
			// matching type are dropped.
			if(SynapseIssueType.REQUIREMENT.getKey().equals(key) || SynapseIssueType.BUG.getKey().equals(key)){
				List<String> transformedValues = new ArrayList<String>() {
					@Override
					public String toString() {
						String retStr = super.toString();
						return retStr.substring(1, retStr.length() - 1);
					}
				};
				for(String v:values){
					String transformedValue = getIssueTypeNameById(v);
					if(transformedValue != null){
						transformedValues.add(transformedValue);
					}
				}
				values = transformedValues;
			}
			return values;
		}
		
		return null;
	}
	
	/**
	 * Does a linear scan over all issue types, comparing each against the trimmed id, and returns
	 * null when none matches.
	 */
	private String getIssueTypeNameById(String issuetypeId) {
		log.debug("Looking up issuetypename for id :" + issuetypeId);

        Collection<IssueType> issueTypes = ComponentAccessor.getConstantsManager().getAllIssueTypeObjects();
		for(IssueType issueType:issueTypes){
			if(issueType.getId().equals(issuetypeId.trim())){
                return issueType.getName();
            }
		}
		return null;
	}
	
}
