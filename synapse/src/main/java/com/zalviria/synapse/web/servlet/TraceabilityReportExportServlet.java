/*
 * Produces a downloadable traceability report for the requirements and test plans selected by two
 * JQL strings, reqJql and tpJql. service handles both GET and POST and runs both searches as the
 * logged-in user without a paging limit. It then writes either a flat CSV (export=data) or HTML
 * from TraceabilityReportHelper sent as an xls attachment. Both paths handle requirements in
 * batches of ten and pass each batch to the helper together with the full plan list. The CSV path
 * writes one row for the deepest link each requirement reaches (defect, run, plan, test case, or
 * the requirement alone), so rows differ in column count.
 */
package com.zalviria.synapse.web.servlet;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.csvreader.CsvWriter;
import com.zalviria.synapse.bean.TestPlanDisplayBean;
import com.zalviria.synapse.bean.TraceabilityMatrixDataBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.helper.TraceabilityReportHelper;
import com.zalviria.synapse.service.RequirementService;
import com.zalviria.synapse.service.TestPlanMemberService;
import com.zalviria.synapse.service.TestRunService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class TraceabilityReportExportServlet extends HttpServlet {

	private static final Logger log = Logger.getLogger(TraceabilityReportExportServlet.class);
	private final JqlQueryParser jqlQueryParser;
	private final SearchService searchService;
	private final JiraAuthenticationContext jiraAuthenticationContext;
	/**
	 * Built in the constructor from the requirement, run, plan-member and user services. Only the
	 * user manager is also kept as a field here.
	 */
	private final TraceabilityReportHelper traceabilityReportHelper;
	private final UserManager userManager;
	private final I18nHelper i18nHelper;
	
	public TraceabilityReportExportServlet(JqlQueryParser jqlQueryParser, SearchService searchService
			, JiraAuthenticationContext jiraAuthenticationContext
			, RequirementService requirementService
			, TestPlanMemberService testPlanMemberService
			, TestRunService testRunService
			, UserManager userManager
			, I18nHelper i18nHelper) {
		traceabilityReportHelper = new TraceabilityReportHelper(requirementService, testRunService, testPlanMemberService, userManager);
		this.jqlQueryParser = jqlQueryParser;
		this.searchService = searchService;
		this.jiraAuthenticationContext = jiraAuthenticationContext;
		this.userManager = userManager;
		this.i18nHelper = i18nHelper;
	}
	
	/**
	 * service is overridden below, so the container's dispatch reaches it directly. doGet and
	 * doPost only matter if something calls them.
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		service(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		service(req, resp);
	}
	
	@Override
	protected void service(HttpServletRequest request , HttpServletResponse response) throws ServletException,IOException {
		// These CSV headers are a default that each branch below resets. Error text from the catch
		// blocks is written into this same attachment body.
		response.setContentType("text/csv");
		response.setHeader("Content-Disposition", "attachment; filename=\"traceability-report.csv\"");
		String reqJql = request.getParameter("reqJql");
		String tpJql = request.getParameter("tpJql");
		// The CSV path is chosen only when export is exactly "data". Any other value, or none,
		// gives the xls path.
		boolean isExportData = (request.getParameter("export") != null 
					&& request.getParameter("export").equals("data")) ? true : false;
		String html = "";
		
		log.debug("Received parameters: reqJql:" + reqJql);
		log.debug("Received parameters: tpJql:" + tpJql);
		log.debug("isExportData :" + isExportData);

		try {
			// Fetch queried requirements
			Query reqJqlQuery = jqlQueryParser.parseQuery(reqJql);
			SearchResults reqResults = searchService.search(jiraAuthenticationContext.getLoggedInUser(),
					reqJqlQuery, PagerFilter.getUnlimitedFilter());

			// Fetch Queried test plans
			Query tpJqlQuery = jqlQueryParser.parseQuery(tpJql);
			SearchResults tpResults = searchService.search(jiraAuthenticationContext.getLoggedInUser(), tpJqlQuery,
					PagerFilter.getUnlimitedFilter());
			// Empty defaults keep the lists non-null when a search returns null results.
			List<Issue> queriedPlans = new ArrayList<Issue>();
			List<Issue> queriedReqs = new ArrayList<Issue>();
			
			if (tpResults != null) {
				queriedPlans = tpResults.getIssues();
			}
			
			if (reqResults != null) {
				queriedReqs = reqResults.getIssues();
			}
			if (isExportData) {
				response.setContentType("text/csv");
				response.setHeader("Content-Disposition", "attachment; filename=\"traceability-report.csv\"");
				exportCSVTraceabilityData(queriedReqs, queriedPlans, response);
			} else {
				response.setContentType("text/xls");
				response.setHeader("Content-Disposition", "attachment; filename=\"traceability-report.xls\"");
				// HTML is produced only when at least one requirement matched. Otherwise the
				// helper's no-records HTML is written instead.
				if (reqResults != null && reqResults.getIssues() != null && reqResults.getIssues().size() > 0) {
					List<Issue> tempReqList = reqResults.getIssues();
					log.debug("tempReqList " + tempReqList.size());
					
					int startIndex = 0, endIndex = 0;
					startIndex = endIndex;
					// endIndex takes ten more items when more than ten remain, otherwise it runs
					// to the end. With 23 requirements the batches are 0–10, 10–20 and 20–23; with
					// exactly 10 there is one batch, 0–10.
					endIndex = (reqResults.getIssues().size() - endIndex) > 10 ? (endIndex + 10): reqResults.getIssues().size();
					List<Issue> partitionedReqList = tempReqList.subList(startIndex, endIndex);
					
					// Each batch's HTML fragment is written and flushed straight away. The body is
					// therefore the fragments back to back, and output is committed after the
					// first batch.
					html = traceabilityReportHelper.getExportMatrixHtml(partitionedReqList, queriedPlans, request);
					response.getWriter().write(html);
					response.getWriter().flush();
					
					if (tempReqList.size() > 10) {
						// Continues from where the previous batch ended, using the same ten-item
						// rule until endIndex reaches the list size.
						while (endIndex < reqResults.getIssues().size()) {
							startIndex = endIndex;
							endIndex = (reqResults.getIssues().size() - endIndex) > 10 ? (endIndex + 10): reqResults.getIssues().size();
							partitionedReqList = tempReqList.subList(startIndex, endIndex);
							html = traceabilityReportHelper.getExportMatrixHtml(partitionedReqList, queriedPlans, request);
							response.getWriter().write(html);
							response.getWriter().flush();
						}
					}
				} else {
					html = traceabilityReportHelper.getNoRecordsHtml();
					response.getWriter().write(html);
				}
				// Only the last batch's HTML, or the no-records HTML, is logged.
				log.debug("html : " + html);
			}
			
		} catch (JqlParseException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			response.getWriter().write(e.getMessage());
		} catch (SearchException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			response.getWriter().write(e.getMessage());
		} catch(InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			response.getWriter().write(e.getMessage());
		}
		
	}
	
	/**
	 * Writes a 20-column header row, four of whose labels are localized, and then the data in
	 * batches of ten using the same index rule as the HTML path. With no requirements, endIndex is
	 * 0, the helper still gets one empty batch, and the loop never runs.
	 */
	private void exportCSVTraceabilityData(final List<Issue> queriedReqs, final List<Issue> queriedPlans, HttpServletResponse response) throws InvalidDataException, IOException {
		CsvWriter csvWriter = new CsvWriter(response.getWriter(), ',');
		List<Issue> tempReqList = queriedReqs;
		
		int startIndex = 0, endIndex = 0;
		startIndex = endIndex;
		endIndex = (queriedReqs.size() - endIndex) > 10 ? (endIndex + 10): queriedReqs.size();
		csvWriter.write("Requirement Key");
		csvWriter.write("Requirement Summary");
		csvWriter.write("Requirement Priority");
		csvWriter.write("Requirement Status");
		csvWriter.write("Test Case Key");
		csvWriter.write("Test Case Summary");
		csvWriter.write("Test Plan Key");
		csvWriter.write("Test Plan Summary");
		csvWriter.write("Test Plan Status");
		csvWriter.write("Test Cycle");
		csvWriter.write(i18nHelper.getText("synapse.common.label.estimate"));
		csvWriter.write(i18nHelper.getText("synapse.common.label.estimate.minutes"));
		csvWriter.write(i18nHelper.getText("synapse.common.label.effort"));
		csvWriter.write(i18nHelper.getText("synapse.common.label.effort.minutes"));
		csvWriter.write("Test Result");
		csvWriter.write("Tester");
		csvWriter.write("Defect Key");
		csvWriter.write("Defect Summary");
		csvWriter.write("Defect Status");
		csvWriter.write("Defect Resolution");
		csvWriter.endRecord();
		
		List<Issue> partitionedReqList = tempReqList.subList(startIndex, endIndex);
		getTraceabilityData(partitionedReqList, queriedPlans, csvWriter);
		while (endIndex < tempReqList.size()) {
			startIndex = endIndex;
			endIndex = (queriedReqs.size() - endIndex) > 10 ? (endIndex + 10): queriedReqs.size();
			partitionedReqList = tempReqList.subList(startIndex, endIndex);
			getTraceabilityData(partitionedReqList, queriedPlans, csvWriter);
		}
	}
	
	/**
	 * Asks the helper for the links of one batch and walks them: requirement, then test cases,
	 * then plans, then runs, then defects. Column count depends on how deep a branch goes: 20 for
	 * a defect, 16 for a run without defects, 9 for a plan without runs, 6 for a test case without
	 * plans, and 4 for a requirement without test cases. For example, one test case in one plan
	 * with two runs, where the first run has three defects and the second has none, gives 4 rows.
	 */
	private void getTraceabilityData(List<Issue> partitionedReqList, final List<Issue> queriedPlans, CsvWriter csvWriter)
			throws InvalidDataException, IOException {
		TraceabilityMatrixDataBean traceabilityDataBean = traceabilityReportHelper.getTraceabilityData(partitionedReqList, queriedPlans);
		for (Issue requirement : traceabilityDataBean.getRequirements()) {
			// Both maps are keyed by issue id. A null list and an empty list are handled the same
			// way, as no links.
			List<Issue> testCases = traceabilityDataBean.getReq2TCMap().get(requirement.getId());
			if (testCases != null && testCases.size() > 0) {
				for (Issue testCase : testCases) {
					List<TestPlanDisplayBean> tpBeanList = traceabilityDataBean.getTc2TpListMap().get(testCase.getId());
					if (tpBeanList != null && tpBeanList.size() > 0) {
						for (TestPlanDisplayBean tpBean : tpBeanList) {
							List<TestPlanDisplayBean.RunInfo> testRuns = tpBean.getRuns();
							if (testRuns != null && testRuns.size() > 0) {
								for (TestPlanDisplayBean.RunInfo testRun : testRuns) {
									List<Issue> defects = testRun.getDefects();
									if (defects != null && defects.size() > 0) {
										for (Issue defect : defects) {
											csvWriter.write(requirement.getKey());
											csvWriter.write(requirement.getSummary());
											// A missing priority gives an empty cell, so the
											// columns after it stay aligned.
											csvWriter.write(requirement.getPriority() != null ? requirement.getPriority().getName(): "");
											csvWriter.write(requirement.getStatus().getName());
											csvWriter.write(testCase.getKey());
											csvWriter.write(testCase.getSummary());
											csvWriter.write(tpBean.getPlan().getKey());
											csvWriter.write(tpBean.getPlan().getSummary());
											csvWriter.write(tpBean.getPlan().getStatus().getName());
											csvWriter.write(testRun.getCycleName());
											csvWriter.write(testRun.getEstimateAsString());
											// The minutes column holds the estimate divided by 60,
											// so 3600 gives 60. A null or zero estimate leaves the
											// cell blank.
											if (testRun.getEstimate() != null && testRun.getEstimate() > 0) {
												csvWriter.write(String.valueOf(testRun.getEstimate() / 60));
											} else {
												csvWriter.write("");
											}
											csvWriter.write(testRun.getEffortAsString());
											if (testRun.getEffort() != null && testRun.getEffort() > 0) {
												csvWriter.write(String.valueOf(testRun.getEffort() / 60));
											} else {
												csvWriter.write("");
											}
											csvWriter.write(testRun.getStatus());
											// The tester's user name is turned into a display name
											// before writing.
											csvWriter.write(getDisplayName(testRun.getTester()));
											csvWriter.write(defect.getKey());
											csvWriter.write(defect.getSummary());
											csvWriter.write(defect.getStatus().getName());
											// A defect with no resolution is written as the fixed
											// English text "Unresolved".
											csvWriter.write(defect.getResolution() != null ? defect.getResolution().getName(): "Unresolved");
											csvWriter.endRecord();
										}
									} else {
										// Run without defects: the row stops after the tester
										// column, with no defect cells.
										csvWriter.write(requirement.getKey());
										csvWriter.write(requirement.getSummary());
										csvWriter.write(requirement.getPriority() != null ? requirement.getPriority().getName(): "");
										csvWriter.write(requirement.getStatus().getName());
										csvWriter.write(testCase.getKey());
										csvWriter.write(testCase.getSummary());
										csvWriter.write(tpBean.getPlan().getKey());
										csvWriter.write(tpBean.getPlan().getSummary());
										csvWriter.write(tpBean.getPlan().getStatus().getName());
										csvWriter.write(testRun.getCycleName());
										csvWriter.write(testRun.getEstimateAsString());
										if (testRun.getEstimate() != null && testRun.getEstimate() > 0) {
											csvWriter.write(String.valueOf(testRun.getEstimate() / 60));
										} else {
											csvWriter.write("");
										}
										csvWriter.write(testRun.getEffortAsString());
										if (testRun.getEffort() != null && testRun.getEffort() > 0) {
											csvWriter.write(String.valueOf(testRun.getEffort() / 60));
										} else {
											csvWriter.write("");
										}
										csvWriter.write(testRun.getStatus());
										csvWriter.write(getDisplayName(testRun.getTester()));
										csvWriter.endRecord();
									}
								}
							} else {
								// Plan with no runs: the row stops after the plan status column.
								csvWriter.write(requirement.getKey());
								csvWriter.write(requirement.getSummary());
								csvWriter.write(requirement.getPriority() != null ? requirement.getPriority().getName(): "");
								csvWriter.write(requirement.getStatus().getName());
								csvWriter.write(testCase.getKey());
								csvWriter.write(testCase.getSummary());
								csvWriter.write(tpBean.getPlan().getKey());
								csvWriter.write(tpBean.getPlan().getSummary());
								csvWriter.write(tpBean.getPlan().getStatus().getName());
								csvWriter.endRecord();
							}
						}
					} else {
						// Test case not linked to any queried plan: the row stops after the test
						// case summary.
						csvWriter.write(requirement.getKey());
						csvWriter.write(requirement.getSummary());
						csvWriter.write(requirement.getPriority() != null ? requirement.getPriority().getName(): "");
						csvWriter.write(requirement.getStatus().getName());
						csvWriter.write(testCase.getKey());
						csvWriter.write(testCase.getSummary());
						csvWriter.endRecord();
					}
				}
			} else {
				// Requirement without test cases: only its four columns are written.
				csvWriter.write(requirement.getKey());
				csvWriter.write(requirement.getSummary());
				csvWriter.write(requirement.getPriority() != null ? requirement.getPriority().getName(): "");
				csvWriter.write(requirement.getStatus().getName());
				csvWriter.endRecord();
			}
		}
	}
	
	/**
	 * Returns an empty string for a null name. A name that matches no user is returned as given;
	 * otherwise the user's display name is returned.
	 */
	private String getDisplayName(String userName) {
		if (userName != null) {
			ApplicationUser user = userManager.getUserByName(userName);
			if (user != null) {
				return user.getDisplayName();
			}
			return userName;
		}
		return  "";
	}

}
