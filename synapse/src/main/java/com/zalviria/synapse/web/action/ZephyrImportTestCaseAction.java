/*
 * Copies test steps from the AO_7DEABF_TESTSTEP table into this plugin's own steps. doDefault
 * prepares the start page: it counts issues of the issue type stored under
 * ZEPHYR_TEST_ISSUETYPE_KEY, and sets a warning message when the plugin it checks by key is
 * enabled. doExecute runs only when formPost is non-empty. It opens a JDBC connection to Jira's
 * database and lists every issue id in that table. For each issue that has no steps yet, it adds
 * the table's steps through TestStepService. zephyrTestcaseCount serves both phases: first the
 * search count on the start page, then the number of issues imported.
 */
package com.zalviria.synapse.web.action;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory;
import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.zalviria.synapse.bean.TestCaseDetailsOutputBean;
import com.zalviria.synapse.bean.TestStepInputBean;
import com.zalviria.synapse.service.TestStepService;
import com.zalviria.synapse.util.PluginUtil;
import com.opensymphony.module.propertyset.PropertySet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ZephyrImportTestCaseAction extends JiraWebActionSupport {

	private final String ZEPHYR_TEST_ISSUETYPE_KEY = "zephyr.issuetype.testcase";
	private int zephyrTestcaseCount;
	private String searchUrl;
	private final JqlQueryParser jqlQueryParser;
	private final SearchService searchService;
	private final JiraAuthenticationContext jiraAuthenticationContext;
	/**
	 * Caching property set built in the constructor; doDefault reads the test-case issue type name
	 * from it.
	 */
	private final PropertySet propertySet;
	private final TestStepService testStepService;
	private final I18nHelper i18n;
	private String message;
	private String formPost;

	private static final Logger log = Logger.getLogger(ZephyrImportTestCaseAction.class);

	public ZephyrImportTestCaseAction(JiraPropertySetFactory jiraPropertySetFactory, JqlQueryParser jqlQueryParser, SearchService searchService,
			JiraAuthenticationContext jiraAuthenticationContext, TestStepService testStepService, I18nHelper i18n) {
		propertySet = jiraPropertySetFactory.buildCachingPropertySet("ZephyrPlugin", 1L);
		this.jqlQueryParser = jqlQueryParser;
		this.searchService = searchService;
		this.jiraAuthenticationContext = jiraAuthenticationContext;
		this.testStepService = testStepService;
		this.i18n = i18n;
	}

	@Override
	public String doDefault() throws Exception {

		String zephyrTCType = propertySet.getString(ZEPHYR_TEST_ISSUETYPE_KEY);
		log.debug("Zephyr Test Case type :" + zephyrTCType);
		// The stored value goes into JQL as is, e.g. an issue type named Test gives type = Test;
		// searchUrl is also exposed to the page.
		searchUrl = "type = " + zephyrTCType;

		Query jqlQuery = jqlQueryParser.parseQuery(searchUrl);

		// The unlimited pager makes getTotal count every matching issue; with no match the count
		// keeps its previous value, which is 0 on a new action.
		SearchResults tpResults = searchService.search(jiraAuthenticationContext.getLoggedInUser(), jqlQuery, PagerFilter.getUnlimitedFilter());

		if (tpResults != null && tpResults.getTotal() > 0) {
			zephyrTestcaseCount = tpResults.getTotal();
		}

		// The page shows this message while that plugin is still enabled; the import in doExecute
		// does not check it.
		if (ComponentAccessor.getPluginAccessor().isPluginEnabled("com.thed.zephyr.je")) {
			message = i18n.getText("synapse.import.zephyr.enabled.error");
		}

		return super.doDefault();
	}

	@Override
	protected String doExecute() throws Exception {
		log.debug("Formpost value :" + formPost);
		// formPost marks a real form submission; without it the action returns INPUT with an
		// invalid-request message and touches no data.
		if (formPost != null && formPost.length() > 0) {
			String DISTINCT_ISSUE_QUERY = getDistinctIssueQuery();
			String ZEPHYR_STEP_QUERY = getZephyrStepQuery();
			// Get a JDBC db connection
			Connection con = getJIRAConnection();
			if (con != null) {
				try {

					// Get the distinct issue ids from step table
					PreparedStatement distinctIssueQueryStatement = con.prepareStatement(DISTINCT_ISSUE_QUERY);
					ResultSet rs = distinctIssueQueryStatement.executeQuery();
					List<Long> issueIdList = new ArrayList<Long>();
					// All ids are read into memory first, so the same connection can then run the
					// step query for each issue.
					while (rs.next()) {
						issueIdList.add(rs.getLong("ISSUE_ID"));
					}
					log.debug("IssueIds collected :" + issueIdList);

					// Prepared once and rebound through setLong for each issue in the loop.
					PreparedStatement zephyrStepQueryStatement = con.prepareStatement(ZEPHYR_STEP_QUERY);
					zephyrTestcaseCount = 0;
					for (Long issueId : issueIdList) {
						log.debug("Processing test case with id :" + issueId);

						try {
							// For each testcase, query this api testStepService.getTestCaseDetails(long testCaseId)
							// If this returns value, skip this test case as steps are already there
							// If not, query the Zephyr table and fetch steps and add
							TestCaseDetailsOutputBean tcDetails = testStepService.getTestCaseDetails(issueId);
							// Only issues with no steps here are imported, so running the import
							// again skips issues already copied; an issue with even one existing
							// step is left as it is. The counter counts issues attempted,
							// including those whose step inserts fail.
							if (tcDetails == null || tcDetails.getTestSteps() == null || tcDetails.getTestSteps().size() <= 0) {
								zephyrTestcaseCount++;
								zephyrStepQueryStatement.setLong(1, issueId);
								ResultSet stepRs = zephyrStepQueryStatement.executeQuery();
								// Rows arrive sorted by ORDER_ID, so steps are added in their
								// source order. A failing step is logged and the next one is still
								// added.
								while (stepRs.next()) {
									TestStepInputBean stepInputBean = new TestStepInputBean();
									stepInputBean.setTcId(issueId);
									stepInputBean.setStep(stepRs.getString("STEP"));
									stepInputBean.setStepData(stepRs.getString("DATA"));
									stepInputBean.setExpectedResult(stepRs.getString("RESULT"));
									try {
										testStepService.addStep(stepInputBean, true);
										log.debug("Step created :" + stepInputBean);
									} catch (Exception e) {
										log.error(e.getMessage());
										log.debug(e.getMessage(), e);
									}
								}
							} else {
								log.debug("Issue with Id " + issueId + " already has some steps, so skipping it");
							}
						} catch (Exception e) {
							log.error(e.getMessage());
							log.debug(e.getMessage(), e);
						}
					}
					return SUCCESS;
				} finally {
					// Closed whether the loop ends normally or a query throws.
					con.close();
				}
			} else {
				setMessage(i18n.getText("synapse.import.zephyr.jdbc.error.message"));
				return INPUT;
			}
		} else {
			message = i18n.getText("synapse.import.zephyr.invalid.request");
			return INPUT;
		}
	}

	private Connection getJIRAConnection() throws SQLException {
		// Open a connection via Jira lib
		log.debug("Fetching JDBC connection ... ");
		DefaultOfBizConnectionFactory con = new DefaultOfBizConnectionFactory();
		Connection conn = con.getConnection();
		conn.setAutoCommit(false);
		log.info("Connection created successfully... " + conn);
		return conn;
	}

	/**
	 * PostgreSQL folds unquoted identifiers to lower case, so its query quotes the upper-case
	 * table and column names; other databases get the schema prefix from PluginUtil instead.
	 */
	private String getDistinctIssueQuery() {
		String DISTINCT_ISSUE_QUERY = null;
		if (PluginUtil.isPostgreSql()) {
			DISTINCT_ISSUE_QUERY = "SELECT DISTINCT \"ISSUE_ID\" FROM \"AO_7DEABF_TESTSTEP\"";
		} else {
			String schemaPrefix = PluginUtil.getSchemaPrefix();
			DISTINCT_ISSUE_QUERY = "SELECT DISTINCT ISSUE_ID FROM " + schemaPrefix + "AO_7DEABF_TESTSTEP";
		}

		return DISTINCT_ISSUE_QUERY;
	}

	/**
	 * Same database split as getDistinctIssueQuery; the single placeholder is the issue id bound
	 * in doExecute.
	 */
	private String getZephyrStepQuery() {
		String ZEPHYR_STEP_QUERY;
		if (PluginUtil.isPostgreSql()) {
			ZEPHYR_STEP_QUERY = "SELECT \"STEP\",\"DATA\",\"RESULT\" FROM \"AO_7DEABF_TESTSTEP\" WHERE \"ISSUE_ID\" = ? ORDER BY \"ORDER_ID\"";
		} else {
			String schemaPrefix = PluginUtil.getSchemaPrefix();
			ZEPHYR_STEP_QUERY = "SELECT STEP,DATA,RESULT FROM " + schemaPrefix + "AO_7DEABF_TESTSTEP WHERE ISSUE_ID = ? ORDER BY ORDER_ID";
		}
		return ZEPHYR_STEP_QUERY;
	}

	public int getZephyrTestcaseCount() {
		return zephyrTestcaseCount;
	}

	public void setZephyrTestcaseCount(int zephyrTestcaseCount) {
		this.zephyrTestcaseCount = zephyrTestcaseCount;
	}

	public String getSearchUrl() {
		return searchUrl;
	}

	public void setSearchUrl(String searchUrl) {
		this.searchUrl = searchUrl;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getFormPost() {
		return formPost;
	}

	public void setFormPost(String formPost) {
		this.formPost = formPost;
	}
}
