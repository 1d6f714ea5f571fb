/*
 * Exposes JAX-RS GET endpoints under "traceability" that run JQL searches through Jira's
 * SearchService as the logged-in user and pass the hits to TraceabilityReportHelper. Each endpoint
 * returns the helper's HTML wrapped in HtmlResponseWrapper, serialized as JSON. The search
 * endpoint fetches one page of requirements plus every matching test plan. traceRequirement and
 * traceTestCase render drill-downs for a single requirement or test case, filtered by the same
 * test-plan JQL. The component and version endpoints return plain id and name lists for a project.
 * JQL parse, search and data errors become HTTP 500 responses carrying the exception message.
 */
package com.zalviria.synapse.rest;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.jira.web.component.IssuePage;
import com.atlassian.query.Query;
import com.zalviria.synapse.bean.HtmlResponseWrapper;
import com.zalviria.synapse.bean.TestPlanDisplayBean;
import com.zalviria.synapse.bean.TraceabilitySearchComponentBean;
import com.zalviria.synapse.bean.TraceabilitySearchVersionBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.helper.TestPlanDisplayHelper;
import com.zalviria.synapse.helper.TraceabilityReportHelper;
import com.zalviria.synapse.service.RequirementService;
import com.zalviria.synapse.service.TestPlanMemberService;
import com.zalviria.synapse.service.TestRunService;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

@Path("traceability")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class TraceabilityReportREST {

	private static final Logger log = Logger.getLogger(TraceabilityReportREST.class);
	private final JqlQueryParser		       	jqlQueryParser;
	private final SearchService                 searchService;
	private final RequirementService   requirementService;
	private final TestPlanMemberService testPlanMemberService;
	private final JiraAuthenticationContext 	jiraAuthenticationContext;
	private final TraceabilityReportHelper      traceabilityReportHelper;
	private final TestRunService testRunService;
	private final ProjectManager projectManager;
	private final UserManager userManager;

	public TraceabilityReportREST (JqlQueryParser jqlQueryParser, SearchService searchService, 
			JiraAuthenticationContext jiraAuthenticationContext, RequirementService requirementService,
			TestPlanMemberService testPlanMemberService, TestRunService testRunService, ProjectManager projectManager, UserManager userManager) {
		this.jqlQueryParser = jqlQueryParser;
		this.searchService = searchService;
		this.jiraAuthenticationContext = jiraAuthenticationContext;
		this.userManager = userManager;
		// The helper is built here from the injected services rather than injected itself, so it
		// shares the same RequirementService, TestRunService, TestPlanMemberService and
		// UserManager instances as this resource.
		traceabilityReportHelper = new TraceabilityReportHelper(requirementService, testRunService, testPlanMemberService, userManager);
		this.requirementService = requirementService;
		this.testPlanMemberService = testPlanMemberService;
		this.testRunService = testRunService;
		this.projectManager = projectManager;
	}

	@Path("search")
	@GET
	public Response search(
			@QueryParam("reqJql") String reqJql,
			@QueryParam("tpJql") String tpJql,
			@QueryParam("pageSize") int pageSize,
			@QueryParam("startIndex") int startIndex,
			@QueryParam("rptType") String rptType) {

		try {
			log.debug("Received Requirement JQL for search : " + reqJql);
			log.debug("Received Test Plan JQL for search : " + tpJql);
			log.debug("Page Size : " + pageSize);
			log.debug("Start Index :" + startIndex);
			log.debug("Report Type : " + rptType);

			// A malformed reqJql throws JqlParseException before any search runs. That is caught
			// below and answered with a 500 whose body is the parser message.
			Query reqJqlQuery = jqlQueryParser.parseQuery(reqJql);
			// Only one page of requirements is fetched. The page-aligned filter rounds startIndex
			// down to a multiple of pageSize; for example, startIndex 25 with pageSize 10 starts
			// at hit 20.
			SearchResults reqResults = searchService.search(jiraAuthenticationContext.getLoggedInUser(), 
					reqJqlQuery, PagerFilter.newPageAlignedFilter(startIndex, pageSize));

			// Test plans use the unlimited filter, so the helper sees every plan matching tpJql
			// regardless of which requirement page is shown.
			Query tpJqlQuery = jqlQueryParser.parseQuery(tpJql);
			SearchResults tpResults = searchService.search(jiraAuthenticationContext.getLoggedInUser(), 
					tpJqlQuery, PagerFilter.getUnlimitedFilter());
			// Defaults to an empty list so the helper never receives null when the search result
			// itself is null.
			List<Issue> queriedPlans = new ArrayList<Issue>();
			if (tpResults != null) {
				queriedPlans = tpResults.getIssues(); 
			}

			String html = "";
			// Only the exact string "Matrix" selects the matrix layout. Any other value, including
			// a missing parameter, renders the requirement list view.
			if ("Matrix".equals(rptType)) {
				if (reqResults == null || reqResults.getIssues() == null || reqResults.getIssues().size() <= 0) {
					html = traceabilityReportHelper.getNoRecordsHtml();	
				} else {
					// getTotal is the hit count across all pages, not the size of this page; the
					// helper receives it alongside the page links to render pagination.
					html = traceabilityReportHelper.getMatrixHtml(reqResults.getIssues(), queriedPlans, getResultPages(reqResults), pageSize, reqResults.getTotal());
				}
			} else {
				if (reqResults == null || reqResults.getIssues() == null || reqResults.getIssues().size() <= 0) {
					html = traceabilityReportHelper.getNoRecordsHtml();			
				} else {
					html = traceabilityReportHelper.getRequirementsHtml(reqResults.getIssues(), queriedPlans, getResultPages(reqResults), pageSize, reqResults.getTotal());
				}
			}

			// Wrapping the HTML in a bean lets it travel as a JSON object, matching the
			// class-level @Produces.
			return Response.ok(new HtmlResponseWrapper(html)).build();
		} catch (JqlParseException e) {
			// The full stack trace goes only to the debug log, while the error log and the client
			// body both get just the message.
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();
		} catch (SearchException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();
		}
	}

	/**
	 * Copies the raw page collection into a typed list by casting each element to IssuePage. An
	 * empty collection yields an empty list.
	 */
	private List<IssuePage> getResultPages(SearchResults results) {
		List<IssuePage> pages = new ArrayList<IssuePage>();
		if (results.getPages().size() > 0) {
			for (Object obj : results.getPages()) {	 
				pages.add((IssuePage) obj);
			}
		}
		return pages;
	}

	@Path("traceRequirement/{reqId}")
	@GET
	public Response traceRequirement(@PathParam("reqId") Long reqId, @QueryParam("tpJql") String tpJql) {
		log.debug("Fetching TestCases for requirement with id :" + reqId);

		try {
			// Same unlimited test-plan search as in search, so drill-downs filter against the same
			// plan set as the report.
			Query tpJqlQuery = jqlQueryParser.parseQuery(tpJql);
			SearchResults tpResults = searchService.search(jiraAuthenticationContext.getLoggedInUser(), 
					tpJqlQuery, PagerFilter.getUnlimitedFilter());
			List<Issue> queriedPlans = new ArrayList<Issue>();
			if (tpResults != null) {
				queriedPlans = tpResults.getIssues(); 
			}

			// The service returns a Set of test cases gathered across the requirement's parent and
			// child hierarchy; it is copied into a list for the helper. A service failure raises
			// InvalidDataException, which is caught below.
			List<Issue> testCases = new ArrayList<Issue>(requirementService.getAllTransitiveTestCases(reqId));
			String html = "";
			if (testCases == null || testCases.size() <= 0) {
				html = traceabilityReportHelper.getNoRecordsHtml();
			} else {
				html = traceabilityReportHelper.getTestCasesHtml(testCases, queriedPlans);
			}

			return Response.ok(new HtmlResponseWrapper(html)).build();
		} catch (JqlParseException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();
		} catch (SearchException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();
		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();
		}
	}

	@Path("traceTestCase/{tcId}")
	@GET
    public Response traceTestCase(@PathParam("tcId") Long tcId, @QueryParam("tpJql") String tpJql) {
		try {
			Query tpJqlQuery = jqlQueryParser.parseQuery(tpJql);
			SearchResults tpResults = searchService.search(jiraAuthenticationContext.getLoggedInUser(), 
					tpJqlQuery, PagerFilter.getUnlimitedFilter());
			List<Issue> queriedPlans = new ArrayList<Issue>();
			if (tpResults != null) {
				queriedPlans = tpResults.getIssues(); 
			}
			
			log.debug("Fetching TestPlans for testcase with id :" + tcId);
			// A fresh TestPlanDisplayHelper is created on every call from the same services the
			// report helper uses.
			TestPlanDisplayHelper tpDisplayHelper = new TestPlanDisplayHelper(testRunService, testPlanMemberService, userManager);
			List<TestPlanDisplayBean> testPlans = tpDisplayHelper.getTestPlanPanelDisplayBeans(tcId);
			String html = "";
			if (testPlans == null || testPlans.size() <= 0) {
				html = traceabilityReportHelper.getNoRecordsHtml();
			} else {
				// tcId is passed along with the plans so the helper can render rows for this
				// particular test case.
				html = traceabilityReportHelper.getTestPlanHtml(tcId, testPlans, queriedPlans);
			}

			return Response.ok(new HtmlResponseWrapper(html)).build();
		} catch (JqlParseException | SearchException | InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();
		}
    }
	
	@Path("components/{projectKey}")
	@GET
    public Response getComponents(@PathParam("projectKey") String projectKey) {
		log.debug("Fetching Components for the project : " + projectKey);
		// An unknown key yields 404 with no body, rather than an empty list.
		Project project = projectManager.getProjectObjByKey(projectKey);
		if (project == null) {
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		List<TraceabilitySearchComponentBean> components = new ArrayList<TraceabilitySearchComponentBean>();
		// Each component is reduced to its id and name for the search form.
		for (ProjectComponent comp : project.getComponents()) {
			components.add(new TraceabilitySearchComponentBean(comp.getId(), comp.getName()));
		}
		return Response.ok(components).build();
    }
	
	@Path("versions/{projectKey}")
	@GET
    public Response getVersions(@PathParam("projectKey") String projectKey) {
		log.debug("Fetching Versions for the project : " + projectKey);
		Project project = projectManager.getProjectObjByKey(projectKey);
		if (project == null) {
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		List<TraceabilitySearchVersionBean> versions = new ArrayList<TraceabilitySearchVersionBean>();
		// Versions are flattened the same way, to id and name only.
		for (Version version : project.getVersions()) {
			versions.add(new TraceabilitySearchVersionBean(version.getId(), version.getName()));
		}
		return Response.ok(versions).build();
    }    
}
