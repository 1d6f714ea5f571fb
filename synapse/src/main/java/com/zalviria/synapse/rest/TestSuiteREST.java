/*
 * Serves the test suite tree of the plugin over REST: it links test cases and sub-suites to
 * suites, manages labels, deletes members or whole suites, reorders members, edits and creates
 * sub-suites, searches issues by JQL, and validates and runs move, copy and clone jobs. Most
 * handlers read a raw JSON body with JSONObject and delegate the work to TestSuiteService. They
 * pass the results to TestSuiteHelper, TestSuiteTreeHelper or TreeHelper, which build the HTML
 * fragments the client inserts into its tree. An InvalidDataException usually becomes a server
 * error whose body is the exception message, while other failures become a localized generic
 * error. The only state shared between requests lives in the injected services, including per-user
 * status keys in ActiveJobService that move/copy and clone handlers create and then update.
 */
package com.zalviria.synapse.rest;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.zalviria.synapse.bean.CloneParamBean;
import com.zalviria.synapse.bean.HtmlResponseWrapper;
import com.zalviria.synapse.bean.TestPlanMemberOutputBean;
import com.zalviria.synapse.bean.TestSuiteInputBean;
import com.zalviria.synapse.bean.TestSuiteMemberInputBean;
import com.zalviria.synapse.bean.TestSuiteMemberOutputBean;
import com.zalviria.synapse.bean.TestSuiteOutputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.tree.TreeHelper;
import com.zalviria.synapse.core.tree.bean.TreeNode;
import com.zalviria.synapse.enums.TestSuiteMemberTypeEnum;
import com.zalviria.synapse.enums.TestSuiteStateEnum;
import com.zalviria.synapse.helper.FFTestCaseDisplayHelper;
import com.zalviria.synapse.service.ActiveJobService;
import com.zalviria.synapse.service.TestPlanMemberService;
import com.zalviria.synapse.service.TestSuiteService;
import com.zalviria.synapse.web.panel.TestPlanMemberViewHelper;
import com.zalviria.synapse.web.panel.TestSuiteHelper;
import com.zalviria.synapse.web.panel.TestSuiteTreeHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Every endpoint sits under testSuite and declares JSON both ways, yet many handlers take the body
 * as a plain String and parse it themselves. Several replies carry HTML, either inside a JSON
 * field or wrapped in an HtmlResponseWrapper.
 */
@Path("testSuite")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public class TestSuiteREST {

	private final Logger log = Logger.getLogger(TestSuiteREST.class);
	private final TestSuiteService testSuiteService;
	// Used only by getTestSuiteMembersHtml, to load a test plan's members when the suite tree is
	// rendered in the context of that plan.
	private TestPlanMemberService testPlanMemberService;
	private final IssueManager issueManager;
	private final I18nHelper i18n;
	private final ProjectManager projectManager;
	// Only passed on to the tree and branch HTML helpers; this class never reads it directly.
	private final SynapseConfig synapseConfig;
	// The parser, the search service and the authentication context work together in search; the
	// authentication context also supplies the user and key prefix for cloning.
	private final JqlQueryParser jqlQueryParser;
	private final SearchService searchService;
	private final JiraAuthenticationContext jiraAuthenticationContext;
	// Stores status values under per-user keys that moveRCopyTestSuite, moveOrCopyTestCases and
	// cloneTestCases create and later update.
	private final ActiveJobService activeJobService;
	

	public TestSuiteREST(TestSuiteService testSuiteService, TestPlanMemberService testPlanMemberService,
			IssueService issueService, IssueManager issueManager, I18nHelper i18n, ProjectManager projectManager,
			SynapseConfig synapseConfig, JqlQueryParser jqlQueryParser, SearchService searchService,
			JiraAuthenticationContext jiraAuthenticationContext, ActiveJobService activeJobService) {
		this.testSuiteService = testSuiteService;
		this.testPlanMemberService = testPlanMemberService;

		this.issueManager = issueManager;
		this.i18n = i18n;
		this.projectManager = projectManager;
		this.synapseConfig = synapseConfig;
		this.jqlQueryParser = jqlQueryParser;
		this.searchService = searchService;
		this.jiraAuthenticationContext = jiraAuthenticationContext;
		this.activeJobService = activeJobService;
	}

	// Links issues or suites to a suite. The body needs linkIssueKeys, memberType, testSuiteId and
	// nodeLevel. The reply's responseText holds HTML rows for the newly linked test cases,
	// rendered at nodeLevel.
	@POST
	@Path("linkTestSuiteMembers")
	public Response linkTestSuiteMembers(String testSuiteMembers) {

		log.debug("Linking Test Suite Members, received arguments : " + testSuiteMembers);

		JSONObject response = new JSONObject();

		String jsonResponse = "success";

		try {
			// getString and getJSONArray throw when a field is absent, and that JSONException ends
			// in the generic error response below, not in the NO MEMBER reply.
			JSONObject jsonObject = new JSONObject(testSuiteMembers);

			JSONArray keys = jsonObject.getJSONArray("linkIssueKeys");

			String memberType = jsonObject.getString("memberType"), testSuiteId = jsonObject.getString("testSuiteId"),
					nodeLevel = jsonObject.getString("nodeLevel");

			// A blank suite id returns 200 with responseText NO MEMBER, so the client sees a
			// normal reply rather than an error.
			if (!StringUtils.isNotBlank(testSuiteId) || keys == null) {

				log.debug("No Member keys found to link to Test Suite " + testSuiteId);
				jsonResponse = "NO MEMBER";
				response.put("responseText", jsonResponse);
				return Response.ok(response.toString()).build();

			}

			List<TestSuiteMemberOutputBean> members = new ArrayList<TestSuiteMemberOutputBean>();

			List<String> errorCollection = new ArrayList<String>();

			// Each key is handled on its own. An InvalidDataException for one key is recorded and
			// the loop goes on, so keys before and after a failing one stay linked.
			for (int i = 0; i < keys.length(); i++) {
				try {
					// memberType arrives as text and is parsed for every key. A non-numeric value
					// throws NumberFormatException, which skips the inner catch and yields the
					// generic error.
					if (TestSuiteMemberTypeEnum.TESTCASE.getValue().equals(Integer.parseInt(memberType))) {
						Issue issue = issueManager.getIssueByKeyIgnoreCase(keys.getString(i));
						// An issue key that does not resolve is skipped silently, with nothing
						// added to the error list.
						if (issue != null) {
							TestSuiteMemberOutputBean memberBean = testSuiteService.addMember(
									Integer.valueOf(Integer.parseInt(testSuiteId)), issue.getId(),
									TestSuiteMemberTypeEnum.TESTCASE);

							members.add(memberBean);
						}
					} else {

						// Any member type other than TESTCASE reads each key as a numeric suite
						// id. These members are added but not collected, so they contribute no
						// HTML to the reply.
						testSuiteService.addMember(Integer.valueOf(Integer.parseInt(testSuiteId)),
								Long.valueOf(Long.parseLong(keys.getString(i))), TestSuiteMemberTypeEnum.TESTSUITE);

					}
				} catch (InvalidDataException e1) {
					errorCollection.add(e1.getMessage());
				}
			}

			// The HTML is built before the error check, so when any key failed it is thrown away
			// along with the error. Members that were linked stay linked.
			jsonResponse = TestSuiteHelper.getLeafMembersHtml(members, issueManager, Integer.valueOf(nodeLevel), i18n);
			if (errorCollection.size() > 0) {
				// List.toString wraps the messages in brackets, and the substring strips them. For
				// example, ["A", "B"] becomes "[A, B]" and then "A, B", which is the error body.
				throw new InvalidDataException(errorCollection.toString().substring(1,
						errorCollection.toString().length() - 1));
			}
			response.put("responseText", jsonResponse);

		} catch (InvalidDataException e) {
			// The stack trace goes only to the debug log and the message to the error log. The
			// exception text itself is returned to the client.
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response
					.serverError().entity(i18n.getText("errormessage.unexpected.server.error")
							+ i18n.getText("synapse.test.suite.servererror.rest.link.failed"))
					.build();
		}
		return Response.ok(response.toString()).build();
	}

	// Renders the label list of one suite in edit mode and returns it in the html field. Only
	// NumberFormatException, InvalidDataException and JSONException are mapped to error responses
	// here; other runtime exceptions reach the JAX-RS layer unhandled.
	@GET
	@Path("getTestSuiteLabels")
	public Response getTestSuiteLabels(@QueryParam("testSuiteId") String testSuiteId) {

		log.debug("Fetch Test Suite labels for the test suite " + testSuiteId);

		JSONObject output = new JSONObject();

		String html = "";

		try {

			// A missing or non-numeric testSuiteId makes parseInt throw, and the
			// NumberFormatException message is returned as the error body.
			TestSuiteOutputBean testSuiteBean = testSuiteService.getTestSuite(Integer.parseInt(testSuiteId));

			html = TestSuiteHelper.getTestSuiteLabelHtml(testSuiteBean, i18n, "edit");

			output.put("html", html);

		} catch (NumberFormatException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();

		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();

		} catch (JSONException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();

		}
		return Response.ok(output.toString()).build();
	}

	// Adds one label to a suite from the fields testSuiteId and newLabel, and replies with output
	// set to success.
	@POST
	@Path("addLabel")
	public Response addLabel(String data) {
		log.debug("Adding new label to a Test Suite, received arguments : " + data);

		JSONObject result = new JSONObject();
		try {
			JSONObject jsonObject = new JSONObject(data);
			String testSuiteId = jsonObject.getString("testSuiteId");
			String newLabel = jsonObject.getString("newLabel");

			// Only a blank id or an absent label is rejected, and that still returns 200 with "no
			// labels added". An empty label string passes through to the service.
			if (!StringUtils.isNotBlank(testSuiteId) || newLabel == null) {

				log.debug("No Label added to Test Suite " + testSuiteId);
				result.put("output", "no labels added");
				return Response.ok(result.toString()).build();
			}
			testSuiteService.addLabel(Integer.parseInt(testSuiteId), newLabel);
			result.put("output", "success");
		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response
					.serverError().entity(i18n.getText("errormessage.unexpected.server.error")
							+ i18n.getText("synapse.test.suite.servererror.rest.add.label.failed"))
					.build();
		}

		return Response.ok(result.toString()).build();
	}

	// Deletes a single label by its own id, not by suite id, so the client must already know the
	// label row id.
	@POST
	@Path("removeLabel")
	public Response removeLabel(String data) {
		log.debug("Removing label from a Test Suite, received arguments : " + data);

		JSONObject result = new JSONObject();
		try {
			JSONObject jsonObject = new JSONObject(data);
			String labelId = jsonObject.getString("labelId");

			if (!StringUtils.isNotBlank(labelId)) {

				log.debug("No Label deleted for Test Suite " + labelId);
				result.put("output", "no labels deleted");
				return Response.ok(result.toString()).build();
			}
			testSuiteService.removeLabel(Integer.parseInt(labelId));
			result.put("output", "success");
		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response
					.serverError().entity(i18n.getText("errormessage.unexpected.server.error")
							+ i18n.getText("synapse.test.suite.servererror.rest.remove.label.failed"))
					.build();
		}

		return Response.ok(result.toString()).build();
	}

	// Removes one suite member, identified by its member row id.
	@POST
	@Path("deleteSuiteMember")
	public Response deleteSuiteMember(String data) {
		log.debug("Removing Test Suite member, received arguments : " + data);

		JSONObject result = new JSONObject();
		try {
			JSONObject jsonObject = new JSONObject(data);
			String tsMemberId = jsonObject.getString("tsMemberId");

			if (!StringUtils.isNotBlank(tsMemberId)) {

				log.debug("No Test Suite member found :: " + tsMemberId);
				result.put("output", "no Test Suite member deleted");
				return Response.ok(result.toString()).build();
			}
			// The single-argument removeMember works on a member id. removeTestSuiteMember below
			// uses the two-argument form, which takes a suite id and a test case id instead.
			testSuiteService.removeMember(Integer.valueOf(Integer.parseInt(tsMemberId)));
			result.put("output", "success");
		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response
					.serverError().entity(i18n.getText("errormessage.unexpected.server.error")
							+ i18n.getText("synapse.test.suite.servererror.rest.remove.tsm.failed"))
					.build();
		}

		return Response.ok(result.toString()).build();
	}

	// Bulk form of deleteSuiteMember, taking an array tsMemberIds.
	@POST
	@Path("deleteSuiteMembers")
	public Response deleteSuiteMembers(String data) {
		log.debug("Removing Test Suite member, received arguments : " + data);

		JSONObject result = new JSONObject();
		try {
			JSONObject jsonObject = new JSONObject(data);
			JSONArray tsMemberIds = jsonObject.getJSONArray("tsMemberIds");

			if (tsMemberIds == null) {

				log.debug("No Test Suite member found.");
				result.put("output", "no Test Suite member deleted");
				return Response.ok(result.toString()).build();
			}
			
			// Members are removed one at a time. A failure part-way leaves the earlier removals in
			// place while the client receives an error.
			for( int i = 0; i < tsMemberIds.length(); i++ ) {
				 String memberId = tsMemberIds.getString(i);
				 testSuiteService.removeMember(Integer.valueOf(Integer.parseInt(memberId)));
			}
			result.put("output", "success");
		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response
					.serverError().entity(i18n.getText("errormessage.unexpected.server.error")
							+ i18n.getText("synapse.test.suite.servererror.rest.remove.tsm.failed"))
					.build();
		}

		return Response.ok(result.toString()).build();
	}
	
	// Deletes a suite and its contents. The suite is loaded first so that
	// TestSuiteHelper.deleteTestSuiteRecursive can walk it, and an id the service cannot find ends
	// in the InvalidDataException branch.
	@POST
	@Path("deleteTestSuiteAndMembers")
	public Response deleteTestSuiteAndMembers(String data) {
		log.debug("Removing Test Suite member, received arguments : " + data);

		JSONObject result = new JSONObject();
		try {
			JSONObject jsonObject = new JSONObject(data);
			String testSuiteId = jsonObject.getString("testSuiteId");

			if (!StringUtils.isNotBlank(testSuiteId)) {

				log.debug("No Test Suite found :: " + testSuiteId);
				result.put("output", "no Test Suite deleted");
				return Response.ok(result.toString()).build();
			}
			
			TestSuiteOutputBean testSuiteBean = testSuiteService.getTestSuite(Integer.parseInt(testSuiteId));
			TestSuiteHelper.deleteTestSuiteRecursive(testSuiteService, testSuiteBean);
			
			result.put("output", "success");
		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response
					.serverError().entity(i18n.getText("errormessage.unexpected.server.error")
							+ i18n.getText("synapse.test.suite.servererror.rest.remove.tsm.failed"))
					.build();
		}

		return Response.ok(result.toString()).build();
	}

	// Returns the HTML for the children of one suite node, used to expand a node in the tree. The
	// client's nodeLevel is the root's depth, and its children are placed one level deeper.
	@GET
	@Path("getTestSuiteMembersHtml")
	public Response getTestSuiteMembersHtml(@QueryParam("treeId") String treeId,
			@QueryParam("testSuiteId") String testSuiteId, @QueryParam("testPlanKey") String testPlanKey,
			@QueryParam("nodeLevel") String nodeLevel, @Context HttpServletRequest request) {
		log.debug("Fetch Test Suite Members Html for test suite " + testSuiteId);

		JSONObject output = new JSONObject();

		String html = "";

		// A missing or unparsable nodeLevel falls back to -1. For example, nodeLevel "2" renders
		// the root at 2 and the trunk at 3, while "abc" renders them at -1 and 0.
		int nodeLevelValue = -1;

		if (StringUtils.isNotBlank(nodeLevel)) {
			try {
				nodeLevelValue = Integer.valueOf(nodeLevel);
			} catch (NumberFormatException nfx) {
				nodeLevelValue = -1;
			}
		}

		try {

			// A blank testPlanKey, or the literal text undefined sent by the client, selects the
			// plain suite view. Any other key selects the test-plan view.
			if (StringUtils.isBlank(testPlanKey) || "undefined".equalsIgnoreCase(testPlanKey)) {

				if (StringUtils.isNotBlank(testSuiteId) && !"undefined".equalsIgnoreCase(testSuiteId)) {

					TestSuiteOutputBean testSuiteBean = testSuiteService.getTestSuite(Integer.parseInt(testSuiteId));

					String mode = "select";

					// createRoot must run before createTrunk, because the trunk is built under
					// that root. Both use select mode and the request's context path.
					TreeNode root = TestSuiteTreeHelper.createRoot(treeId, "grouped-leaves", "test-suite", testSuiteBean,
							request.getContextPath(), nodeLevelValue, synapseConfig, i18n, mode, testSuiteService);

					TreeNode tree = TestSuiteTreeHelper.createTrunk(treeId, "grouped-leaves", "test-suite", root,
							testSuiteBean, request.getContextPath(), nodeLevelValue + 1, synapseConfig, i18n, mode, null,
							null, issueManager, testSuiteService);

					// Without a plan, only the node items are returned, with no surrounding tree
					// markup. A blank or undefined testSuiteId leaves html empty.
					html = TreeHelper.getTreeNodeItemsHtml(tree);
				}

			} else {

				// If the plan key matches no issue, html stays empty and the reply is still 200.
				Issue testPlan = issueManager.getIssueByCurrentKey(testPlanKey);

				if (testPlan != null) {

					// The plan's members are read for the current user, taken from
					// ComponentAccessor rather than the injected context. They are handed to
					// createTrunk together with the plan key.
					List<TestPlanMemberOutputBean> testPlanMemberBeans = TestPlanMemberViewHelper.getTestPlanMembers(
							testPlan, testPlanMemberService, issueManager,
							ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());

					// In the plan branch testSuiteId is not checked first, so a blank id fails
					// here with NumberFormatException.
					TestSuiteOutputBean testSuiteBean = testSuiteService.getTestSuite(Integer.parseInt(testSuiteId));

					String mode = "select";

					TreeNode root = TestSuiteTreeHelper.createRoot(treeId, "grouped-leaves", "test-suite", testSuiteBean,
							request.getContextPath(), nodeLevelValue, synapseConfig, i18n, mode, testSuiteService);

					TreeNode tree = TestSuiteTreeHelper.createTrunk(treeId, "grouped-leaves", "test-suite", root,
							testSuiteBean, request.getContextPath(), nodeLevelValue + 1, synapseConfig, i18n, mode,
							testPlan.getKey(), testPlanMemberBeans, issueManager, testSuiteService);

					// With a plan, the full tree markup is rendered through getTreeHtml in select
					// mode, unlike getTreeNodeItemsHtml in the plain branch.
					html = TreeHelper.getTreeHtml(tree, mode);
				}

			}

			output.put("html", html);

		} catch (NumberFormatException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();

		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();

		} catch (JSONException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();

		}
		return Response.ok(output.toString()).build();
	}

	// Returns the number of members in a suite as a string in responseText.
	@GET
	@Path("getMembersCount")
	public Response getMembersCount(@QueryParam("testSuiteId") String testSuiteId,
			@Context HttpServletRequest request) {
		log.debug("Fetch Members count for test suite " + testSuiteId);

		JSONObject output = new JSONObject();

		Integer membersCount = null;

		try {

			int count = 0;

			// The service returns a boxed Integer, which is unboxed on the next statement.
			membersCount = testSuiteService.getMemberCount(Integer.parseInt(testSuiteId));

			log.debug("membersCount in ts rest : " + membersCount);

			count = membersCount.intValue();

			output.put("responseText", String.valueOf(count));

		} catch (NumberFormatException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();

		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();

		} catch (JSONException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();

		}
		return Response.ok(output.toString()).build();
	}

	// Removes a test case from one suite. The ids are bound as query parameters, and a missing
	// parameter reaches the service as null.
	@DELETE
	@Path("removeMember")
	public Response removeTestSuiteMember(@QueryParam("testSuiteId") Integer testSuiteId,
			@QueryParam("testCaseId") Long testCaseId) {

		log.debug("Removing TestSuiteMember with Suite Id:" + testSuiteId + " testcase with Id:" + testCaseId);

		try {
			testSuiteService.removeMember(testSuiteId, testCaseId);
			return Response.ok().build();
		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();

		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response
					.serverError().entity(i18n.getText("errormessage.unexpected.server.error")
							+ i18n.getText("synapse.test.suite.servererror.rest.remove.tsm.failed"))
					.build();

		}
	}

	// Makes a test case a member of each suite in the input's testSuiteIds. For a suite that
	// already holds the case, the existing membership is first removed and then added again.
	// Suites that hold the case but are not listed are left untouched.
	@POST
	@Path("addTestCaseMemberToTestSuites")
	public Response addTestCaseMemberToTestSuites(TestSuiteMemberInputBean tsMemberInputBean) {

		log.debug("Input received : " + tsMemberInputBean);

		try {

			List<TestSuiteOutputBean> lTestCaseSuites = testSuiteService
					.getTestSuitesInTestCase(tsMemberInputBean.getTestCaseId());

			if (lTestCaseSuites != null && lTestCaseSuites.size() > 0) {

				for (TestSuiteOutputBean lTestCaseSuite : lTestCaseSuites) {

					if (tsMemberInputBean.getTestSuiteIds() != null) {

						// For example, a case in suites 1 and 2 with a request of 2 and 3 is
						// removed from 2, then added to 2 and 3, and suite 1 keeps it.
						if (tsMemberInputBean.getTestSuiteIds().contains(lTestCaseSuite.getID())) {

							testSuiteService.removeMember(lTestCaseSuite.getID(),
									tsMemberInputBean.getTestCaseId());
						}

					}

				}

			}

			// All requested suites are added in one service call. An empty or absent list only
			// performs the removals above, which in fact none when the list is absent.
			if (null != tsMemberInputBean.getTestSuiteIds() && tsMemberInputBean.getTestSuiteIds().size() > 0) {

				testSuiteService.addMember(tsMemberInputBean.getTestSuiteIds(), tsMemberInputBean.getTestCaseId(),
						TestSuiteMemberTypeEnum.TESTCASE);
			}
			return Response.ok().build();

		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response
					.serverError().entity(i18n.getText("errormessage.unexpected.server.error")
							+ i18n.getText("synapse.test.suite.servererror.rest.add.tsm.failed"))
					.build();

		}

	}

	// Moves a member relative to a reference member and returns fresh HTML for the moved member.
	// The sibling flag and nodeLevel decide where that HTML is indented.
	@PUT
	@Path("reorderTestSuiteMemebrs")
	public Response reorderTestSuiteMemebrs(@QueryParam("memberId") Integer memberId,
			@QueryParam("refMemberId") Integer refMemberId, @QueryParam("sibling") String sibling,
			@QueryParam("nodeLevel") String nodeLevel, @Context HttpServletRequest request) {

		log.debug("Reordering Test Suite members, Member id : " + memberId + " Ref member id " + refMemberId);

		JSONObject result = new JSONObject();

		String jsonResponse = "";
		try {
			// A non-positive memberId returns 200 with an explanatory output text. A missing
			// memberId is null, and unboxing it throws, which yields the generic error.
			if (memberId.intValue() <= 0) {

				log.debug("Invalid member to reorder:: " + memberId);
				result.put("output", "Invalid member to reorder");
				return Response.ok(result.toString()).build();
			}

			// A refMemberId of -1 is passed to the service as null. Any other value, such as 7, is
			// passed as is.
			Integer refId = null;
			if (!Integer.valueOf("-1").equals(refMemberId)) {
				refId = refMemberId;
			}

			TestSuiteMemberOutputBean memberBean = testSuiteService.reorderMembers(memberId, refId, sibling);

			// A null result from reorderMembers is reported with the same generic reorder-failed
			// text as an unexpected exception.
			if (memberBean == null) {
				return Response.serverError().entity(i18n.getText("errormessage.unexpected.server.error")
						+ i18n.getText("synapse.test.suite.servererror.rest.reorder.tsm.failed")).build();
			} else {

				// A moved test case is returned as one leaf row at nodeLevel. A moved suite is
				// returned as a branch for the suite that the member stands for.
				if (TestSuiteMemberTypeEnum.TESTCASE.getValue().equals(memberBean.getMemberType())) {

					List<TestSuiteMemberOutputBean> members = new ArrayList<TestSuiteMemberOutputBean>();

					if (memberBean != null) {
						members.add(memberBean);
					}

					jsonResponse = TestSuiteHelper.getLeafMembersHtml(members, issueManager,
							Integer.valueOf(nodeLevel), i18n);

				} else {

					TestSuiteOutputBean testSuiteBean = memberBean.getTestSuiteRepresenation();
					int nl = Integer.parseInt(nodeLevel);
					// The level rises by one unless sibling is a suffix of the text "true". For
					// example, with nodeLevel 2, sibling "true" keeps 2 and "false" gives 3.
					if (!"true".endsWith(sibling))
						nl++;
					jsonResponse = TestSuiteHelper.getSingleleBranchHtml(String.valueOf(memberBean.getID()),
							testSuiteBean, issueManager, nl, synapseConfig);
				}
				result.put("output", jsonResponse);

			}

		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response
					.serverError().entity(i18n.getText("errormessage.unexpected.server.error")
							+ i18n.getText("synapse.test.suite.servererror.rest.reorder.tsm.failed"))
					.build();

		}

		return Response.ok(result.toString()).build();
	}

	// Renames a suite and sets its state, then replies with the new name in responseText. The body
	// needs testSuiteId, testSuiteName, testSuiteState and nodeLevel.
	@POST
	@Path("modifyTestSuite")
	public Response modifyTestSuite(String data) {
		log.debug("Modifying Test Suite, received arguments : " + data);

		JSONObject result = new JSONObject();
		String testSuiteId = "";

		try {

			JSONObject jsonObject = new JSONObject(data);
			testSuiteId = jsonObject.getString("testSuiteId");
			String testSuiteName = jsonObject.getString("testSuiteName");
			String testSuiteState = jsonObject.getString("testSuiteState");
			String nodeLevel = jsonObject.getString("nodeLevel");

			if (!StringUtils.isNotBlank(testSuiteId)) {
				log.debug("No Test Suite member found :: " + testSuiteId);
				result.put("responseText", "no Test Suite modified");
				return Response.ok(result.toString()).build();
			}
			TestSuiteMemberOutputBean testSuiteMemberBean;

			// testSuiteState must be the numeric value of a TestSuiteStateEnum entry, which
			// getTestSuiteEnum maps back to the enum.
			testSuiteMemberBean = testSuiteService.editSubTestSuite(Integer.parseInt(testSuiteId), testSuiteName,
					TestSuiteStateEnum.getTestSuiteEnum(Integer.parseInt(testSuiteState)));
			int memberId = 99999;
			if (testSuiteMemberBean != null) {
				memberId = testSuiteMemberBean.getID();
			}
			TestSuiteOutputBean testSuiteBean = testSuiteService.getTestSuite(Integer.valueOf(testSuiteId));
			TestSuiteHelper.getSingleleBranchHtml(String.valueOf(memberId),
						testSuiteBean, issueManager, Integer.parseInt(nodeLevel) + 1,
						synapseConfig);
			result.put("responseText", testSuiteName);
		} catch (InvalidDataException e) {
			// Both failure kinds return the same generic text, with the suite id filled into the
			// edit-failed message. The exception message itself is kept in the logs only.
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response
					.serverError().entity(i18n.getText("errormessage.unexpected.server.error") + i18n.getText(
							"synapse.test.suite.servererror.rest.edit.tsm.failed", testSuiteId))
					.build();
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response
					.serverError().entity(i18n.getText("errormessage.unexpected.server.error") + i18n.getText(
							"synapse.test.suite.servererror.rest.edit.tsm.failed", testSuiteId))
					.build();

		}

		return Response.ok(result.toString()).build();
	}

	// Creates a sub-suite under a parent and links it as a member. The reply carries the branch
	// HTML in responseText and the new suite's id in testSuiteId.
	@POST
	@Path("addAndLinkTestSuite")
	public Response addAndLinkTestSuite(String data) {

		JSONObject output = new JSONObject();

		try {
			JSONObject jsonObject = new JSONObject(data);

			String projectKey = jsonObject.getString("projectKey");
			String parentMemberId = jsonObject.getString("parentTestSuiteId");
			String testSuiteName = jsonObject.getString("testSuiteName");
			String nodeLevel = jsonObject.getString("nodeLevel");

			// An unknown project key, a blank name or a non-numeric parent id all leave output
			// empty and return 200 with an empty JSON object. StringUtils.isNumeric accepts digits
			// only, so "-1" is rejected.
			Project project = projectManager.getProjectByCurrentKey(projectKey);

			if (project != null) {

				if (StringUtils.isNotBlank(testSuiteName) && StringUtils.isNumeric(parentMemberId)) {

					TestSuiteInputBean suiteInputBean = new TestSuiteInputBean();
					suiteInputBean.setParentSuiteId(Integer.parseInt(parentMemberId));
					suiteInputBean.setProjectId(project.getId());
					suiteInputBean.setTestSuiteName(testSuiteName);

					// The suite must exist before addMember, because the member row refers to the
					// new suite's id.
					TestSuiteOutputBean testSuiteBean = testSuiteService.addSubTestSuite(suiteInputBean);

					TestSuiteMemberOutputBean testSuiteMemberBean = testSuiteService.addMember(
							Integer.valueOf(Integer.parseInt(parentMemberId)),
							Long.valueOf(testSuiteBean.getID().intValue()), TestSuiteMemberTypeEnum.TESTSUITE);

					// The suite is read again after linking, so the branch HTML is built from its
					// stored state.
					testSuiteBean = testSuiteService.getTestSuite(testSuiteBean.getID());

					// The branch is indented one level below the parent's nodeLevel and keyed by
					// the new member id, not by the suite id.
					String html = TestSuiteHelper.getSingleleBranchHtml(String.valueOf(testSuiteMemberBean.getID()),
							testSuiteBean, issueManager, Integer.parseInt(nodeLevel) + 1, synapseConfig);

					output.put("responseText", html);
					output.put("testSuiteId", testSuiteBean.getID());
				}

			}

		} catch (Exception e) {

			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();
		}
		return Response.ok(output.toString()).build();
	}

	// Runs a JQL search as the logged-in user and renders the hits as a test case list filtered by
	// searchText and projectKey.
	@Path("search")
	@GET
	public Response search(@QueryParam("jql") String jql, @QueryParam("searchText") String searchText,
			@QueryParam("projectKey") String projectKey) {
		log.debug("Received JQL for search : " + jql + " searchText : " + searchText);
		try {
			Query jqlQuery = jqlQueryParser.parseQuery(jql);
			// The unlimited pager filter returns every matching issue in one reply, with no
			// paging.
			SearchResults results = searchService.search(jiraAuthenticationContext.getLoggedInUser(), jqlQuery,
					PagerFilter.getUnlimitedFilter());
			String html = "";
			if (results != null && results.getIssues() != null && results.getIssues().size() > 0) {
				html = new FFTestCaseDisplayHelper().getDisplayHtml(results.getIssues(), searchText, projectKey);
				return Response.ok(new HtmlResponseWrapper(html)).build();
			} else {
				// An empty result is reported as a server error carrying the localized "no
				// records" message, not as an empty 200.
				return Response.serverError().entity(i18n.getText("synapse.web.issueview.norecords.message")).build();

			}
		} catch (JqlParseException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();
		} catch (SearchException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();
		}
	}

	// Returns HTML for all root suites of a project, with details. A non-numeric projectId makes
	// Long.valueOf throw outside the catch.
	@Path("getTestSuites")
	@GET
	public Response getTestSuites(@QueryParam("projectId") String projectId) {
		String html = "";
		try {
			List<TestSuiteOutputBean> testSuiteBeans = testSuiteService
					.getAllRootTestSuitesWithDetails(Long.valueOf(projectId));
			html = TestSuiteHelper.getTestSuitesHtml(testSuiteBeans, i18n);
		} catch (InvalidDataException e) {
			
			e.printStackTrace();
			return Response.serverError().entity(e.getMessage()).build();
		}
		return Response.ok(new HtmlResponseWrapper(html)).build();
	}
	
	// Returns the root suite beans themselves, serialised by the JSON provider. An unknown project
	// key leaves the list null, so the 200 reply has no entity.
	@Path("getAllTestSuites")
	@GET
	public Response getAllTestSuites(@QueryParam("projectKey") String projectKey) {
		
		List<TestSuiteOutputBean> testSuiteBeans = null;
		try {
			Project project = projectManager.getProjectByCurrentKey(projectKey);
			if (project != null) {
				testSuiteBeans = testSuiteService.getAllRootTestSuites(project.getId());
			}			
		} catch (InvalidDataException e) {
			
			e.printStackTrace();
			return Response.serverError().entity(e.getMessage()).build();
		}
		return Response.ok(testSuiteBeans).build();
	}

	// Builds the target picker for a move or copy, passing the source suite's name and the project
	// id to the HTML helper.
	@Path("getTestSuitesForMoveOrCopy")
	@GET
	public Response getTestSuitesForMoveOrCopy(@QueryParam("projectId") String projectId,
			@QueryParam("sourceTestSuiteId") String sourceTestSuiteId) {

		String html = "";
		String sourceTestSuiteName = null;

		List<TestSuiteOutputBean> testSuites = null;
		try {
			// The source name is looked up only for a positive id, so null or "0" passes a null
			// name to the helper.
			if (sourceTestSuiteId != null && Integer.valueOf(sourceTestSuiteId).intValue() > 0) {
				TestSuiteOutputBean testSuiteBean = testSuiteService.getTestSuite(Integer.valueOf(sourceTestSuiteId));
				sourceTestSuiteName = testSuiteBean.getName();
			}

			// The suite list is loaded inside the try, while the HTML is built after it, so helper
			// failures are not mapped to error responses.
			testSuites = testSuiteService.getRootTestSuitesByState(Long.valueOf(projectId), true);

		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();
		}

		html = TestSuiteHelper.getTestSuitesForMoveOrCopyHtml(testSuites, i18n, sourceTestSuiteName, projectId);

		return Response.ok(new HtmlResponseWrapper(html)).build();
	}

	// Moves or copies a whole suite into a target suite. It first refuses the job if any test case
	// of the source already appears in the target's tree, then records completion under the user's
	// moveorcopy status key.
	@POST
	@Path("moveRCopyTestSuite")
	public Response moveRCopyTestSuite(String data) {

		JSONObject output = new JSONObject();
		 JiraAuthenticationContext context =
		 ComponentAccessor.getJiraAuthenticationContext();
		 ApplicationUser user = context.getLoggedInUser();
		 // The status key is per user, for example moveorcopy: followed by the user key, so one
		 // user's concurrent jobs share a single key.
		 String statusKey = "moveorcopy:" + user.getKey();

		try {

			JSONObject jsonObject = new JSONObject(data);

			String sourceTestSuiteId = jsonObject.getString("sourceTestSuiteId"),
					targetTestSuiteId = jsonObject.getString("targetTestSuiteId"),
					action = jsonObject.getString("action"), item = jsonObject.getString("item");

			Long projectId = null;
			// projectId is optional in meaning but must still be present in the JSON, since
			// getString throws on a missing field.
			if (jsonObject.getString("projectId") != null) {
				projectId = Long.valueOf(jsonObject.getString("projectId"));
			}

			if (!StringUtils.isNotBlank(sourceTestSuiteId) || !StringUtils.isNotBlank(targetTestSuiteId)) {

				log.debug("Source id or target id is null");
				return Response.serverError().entity(i18n.getText("synapse.test.suite.tree.move.copy.error.invalid.target")).build();
			}
			

			// Creating a Default Status Key Value
			try {
				// The key is created with a null value before any work. A failure here is only
				// logged at debug level and does not stop the job.
				activeJobService.createKey(statusKey,
				null);
			} catch (InvalidDataException e) {
				log.debug("move test suite -  excption : " + e.getMessage(), e);
			}

			Integer srcTestSuiteId = Integer.valueOf(sourceTestSuiteId);
			Integer tgtTestSuiteId = Integer.valueOf(targetTestSuiteId);

			// The source suite's test cases are fetched once and reused for every overlap check
			// below.
			List<Issue> testCases = testSuiteService.getTestCasesForTestSuite(srcTestSuiteId);

			TestSuiteMemberOutputBean srcMember = testSuiteService.getMemberRepresentation(srcTestSuiteId);

			// When getMemberRepresentation returns a member, the root of that member's tree is
			// resolved and passed to the overlap check. Otherwise null is passed.
			if (srcMember != null) {
				TestSuiteOutputBean srcRootTestSuite = testSuiteService.getRootTestSuite(srcMember.getID());

				if (testCases != null && testCases.size() > 0) {
					for (Issue testCase : testCases) {
						// The first test case found in the target's tree aborts the job with a
						// message naming that issue key, before anything is copied.
						if (testSuiteService.isAlreadyMemberInTree(tgtTestSuiteId, srcRootTestSuite.getID(),
								testCase.getId())) {
							throw new InvalidDataException(i18n.getText(
									"errormessage.testsuite.validation.tcmember.exists", testCase.getKey()));
						}
					}
				}

			} else {
				if (testCases != null && testCases.size() > 0) {
					for (Issue testCase : testCases) {
						if (testSuiteService.isAlreadyMemberInTree(tgtTestSuiteId, null, testCase.getId())) {
							throw new InvalidDataException(i18n.getText(
									"errormessage.testsuite.validation.tcmember.exists", testCase.getKey()));
						}
					}
				}
			}

			// action and item are passed to the service as received; this class does not interpret
			// them.
			testSuiteService.copyTestSuite(srcTestSuiteId, tgtTestSuiteId, action, item, projectId);

			// The status is set to "1" only after copyTestSuite returns normally.
			activeJobService.updateValueForGivenKey(statusKey,
					 "1");
			
		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();
		}

		return Response.ok(output.toString()).build();

	}

	// Checks that a suite can become a root: no existing root suite in the target project may
	// carry the same name, compared case-insensitively. For example, a source named Smoke is
	// rejected when a root smoke exists.
	@POST
	@Path("validateMoveTestSuiteAsRoot")
	public Response validateMoveTestSuiteAsRoot(String data) {

		JSONObject output = new JSONObject();

		try {

			JSONObject jsonObject = new JSONObject(data);

			String sourceTestSuiteId = jsonObject.getString("sourceTestSuiteId");

			// A blank targetProjectId means the source suite's own project is searched.
			String targetProjectId = jsonObject.getString("targetProjectId");
			TestSuiteOutputBean srcTestSuiteBean = testSuiteService.getTestSuite(Integer.valueOf(sourceTestSuiteId));
			Long projectId = 0L;
			if (StringUtils.isNotBlank(targetProjectId)) {
				projectId = Long.valueOf(targetProjectId);
			} else {
				projectId = srcTestSuiteBean.getProjectId();
			}

			if (!StringUtils.isNotBlank(sourceTestSuiteId)) {

				log.debug("Source id or target id is null");
				return Response.serverError().entity(i18n.getText("synapse.test.suite.tree.move.copy.error.invalid.target")).build();
			}

			// An empty or null list of roots passes the check and returns 200 with an empty JSON
			// object.
			List<TestSuiteOutputBean> rootTestSuites = testSuiteService.getAllRootTestSuites(projectId);

			if (rootTestSuites != null && rootTestSuites.size() > 0) {
				for (TestSuiteOutputBean testSuiteBean : rootTestSuites) {

					if (testSuiteBean.getName().equalsIgnoreCase(srcTestSuiteBean.getName())) {
						log.warn("Test Suite Name already exists - cannot add");

						throw new InvalidDataException(i18n.getText("errormessage.testsuite.validation.name.exists",
								srcTestSuiteBean.getName()));
					}

				}
			}

		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();
		}

		return Response.ok(output.toString()).build();

	}

	// Rejects a copy target that lies inside the source suite's own tree, by comparing the target
	// id with the ids gathered from the source's root.
	@POST
	@Path("validateCopyTestSuite")
	public Response validateCopyTestSuite(String data) {

		JSONObject output = new JSONObject();

		try {

			JSONObject jsonObject = new JSONObject(data);

			String sourceTestSuiteId = jsonObject.getString("sourceTestSuiteId"),
					targetTestSuiteId = jsonObject.getString("targetTestSuiteId");

			if (!StringUtils.isNotBlank(sourceTestSuiteId) || !StringUtils.isNotBlank(targetTestSuiteId)) {

				log.debug("Source id or target id is null");
				return Response.serverError().entity(i18n.getText("synapse.test.suite.tree.move.copy.error.invalid.target")).build();
			}

			// getRootPath returns the ancestor path as text, and its first token is taken as the
			// root suite id.
			String rootPath = testSuiteService.getRootPath(Integer.valueOf(sourceTestSuiteId));

			// StringTokenizer treats '-' and '>' as separate delimiter characters. For example,
			// "12->30->41" yields 12, 30 and 41, and 12 is used as the root.
			StringTokenizer stringTokenizer = new StringTokenizer(rootPath, "->");

			String rootTestSuiteId = stringTokenizer.nextToken();

			Integer targetTestSuiteIdInteger = Integer.valueOf(targetTestSuiteId);

			// The returned list is extended with the root id, so it must be modifiable. With root
			// 12 and members [30, 41], a target of 12, 30 or 41 is refused.
			List<Integer> memberIds = testSuiteService.getTestSuiteMemberIds(Integer.valueOf(rootTestSuiteId));

			memberIds.add(Integer.valueOf(rootTestSuiteId));

			if (memberIds.contains(targetTestSuiteIdInteger)) {
				log.debug("true");
				return Response.serverError().entity(i18n.getText("synapse.test.suite.tree.move.copy.error.invalid.target2")).build();
			}

		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();
		}

		return Response.ok(output.toString()).build();

	}

	// Moves or copies selected members into a target suite. Members that stand for suites are
	// expanded into the test cases beneath them.
	@POST
	@Path("moveOrCopyTestCases")
	public Response moveOrCopyTestCases(String data) {

		JSONObject output = new JSONObject();
		 JiraAuthenticationContext context =
		 ComponentAccessor.getJiraAuthenticationContext();
		 ApplicationUser user = context.getLoggedInUser();
		 String statusKey = "moveorcopy:" + user.getKey();

		// Creating a Default Status Key Value
		try {
			// The status key is created before the body is parsed, so it exists even when the
			// request fails. Each exit path below sets it to "1".
			activeJobService.createKey(statusKey,
			null);
		} catch (InvalidDataException e) {
			log.debug("move test suite -  excption : " + e.getMessage(), e);
		}

		try {

			JSONObject jsonObject = new JSONObject(data);

			JSONArray ids = jsonObject.getJSONArray("testSuiteMemberIds");

			List<String> testSuiteMemberIds = new ArrayList<String>();

			for (int i = 0; i < ids.length(); i++) {
				testSuiteMemberIds.add(ids.getString(i));
			}

			String targetTestSuiteId = jsonObject.getString("targetTestSuiteId"),
					action = jsonObject.getString("action");

			if (!StringUtils.isNotBlank(targetTestSuiteId)) {
				return Response.serverError().entity(i18n.getText("synapse.test.suite.tree.move.copy.error.invalid.target")).build();
			}

			Integer tgtTestSuiteId = Integer.valueOf(targetTestSuiteId);
			// A LinkedHashSet keeps the first-seen order of the selection. Duplicates are dropped
			// only as far as the bean's equals allows.
			Set<TestSuiteMemberOutputBean> sourceMemberBeans = new LinkedHashSet<TestSuiteMemberOutputBean>();

			for (String testSuiteMemberId : testSuiteMemberIds) {

				TestSuiteMemberOutputBean testSuiteMemberBean = testSuiteService
						.getMember(Integer.valueOf(testSuiteMemberId));

				// Test case members are taken directly. Anything else, including an id that
				// resolves to no member, is expanded recursively, and a null member expands to
				// nothing.
				if (testSuiteMemberBean != null && TestSuiteMemberTypeEnum.TESTCASE.getValue()
						.equals(testSuiteMemberBean.getMemberType())) {
					sourceMemberBeans.add(testSuiteMemberBean);
				}

				else {
					sourceMemberBeans.addAll(getAllTestCaseMembersRecursive(testSuiteMemberBean));
				}

			}

			testSuiteService.copyTestCases(sourceMemberBeans, tgtTestSuiteId, action);
			activeJobService.updateValueForGivenKey(statusKey,
					 "1");
		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			// The status is set to "1" on failure as well as on success. An error while setting it
			// is only logged, so the original error is still returned.
			try {
				activeJobService.updateValueForGivenKey(statusKey,
						 "1");
			} catch (InvalidDataException e1) {
				log.debug(e1.getMessage(), e1);
			}
			return Response.serverError().entity(e.getMessage()).build();
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			try {
				activeJobService.updateValueForGivenKey(statusKey,
						 "1");
			} catch (InvalidDataException e1) {
				log.debug(e1.getMessage(), e1);
			}
			return Response.serverError().entity(e.getMessage()).build();
		}

		return Response.ok(output.toString()).build();

	}

	// Starts an asynchronous clone of the selected test cases into a target suite. It returns at
	// once with the progress key in progressEntityKey, and the clone keeps running after the reply
	// is sent.
	@POST
	@Path("cloneTestCases")
	public Response cloneTestCases(String data) {

		JSONObject output = new JSONObject();

		// A null body, or any action other than "clone", returns 200 with an empty JSON object and
		// starts nothing.
		if (data != null) {
			try {

				JSONObject jsonObject = new JSONObject(data);

				JSONArray ids = jsonObject.getJSONArray("testSuiteMemberIds");

				List<String> testSuiteMemberIds = new ArrayList<String>();

				for (int i = 0; i < ids.length(); i++) {
					testSuiteMemberIds.add(ids.getString(i));
				}

				String targetTestSuiteId = jsonObject.getString("targetTestSuiteId"),
						prefix = jsonObject.getString("prefix");

				// Every flag must be present in the body, because getBoolean throws on a missing
				// field and that surfaces as a server error.
				boolean attachments = jsonObject.getBoolean("attachments"),
						subtasks = jsonObject.getBoolean("subtasks"), links = jsonObject.getBoolean("links"),
						customFields = jsonObject.getBoolean("customFields"),
						requirementsEnabled = jsonObject.getBoolean("requirements");
				
				String action = jsonObject.getString("action");

				log.info("Cloning " + ids.length() + " test cases to " + targetTestSuiteId);

				if (!StringUtils.isNotBlank(targetTestSuiteId)) {
					return Response.serverError()
							.entity(i18n.getText("synapse.test.suite.tree.move.copy.error.invalid.target")).build();
				}

				Integer tgtTestSuiteId = Integer.valueOf(targetTestSuiteId);

				if ("clone".equals(action)) {
					CloneParamBean cloneParamBean = new CloneParamBean();
					cloneParamBean.setTargetTestSuiteId(tgtTestSuiteId);
					cloneParamBean.setPrefixText(prefix);
					cloneParamBean.setAttachments(attachments);
					cloneParamBean.setSubtasks(subtasks);
					cloneParamBean.setLinks(links);
					cloneParamBean.setRequirements(requirementsEnabled);
					cloneParamBean.setCustomFields(customFields);
					cloneParamBean.setUser(jiraAuthenticationContext.getLoggedInUser());
					// A plain HashSet is used here, so unlike moveOrCopyTestCases the source
					// members keep no particular order.
					Set<TestSuiteMemberOutputBean> sourceMemberBeans = new HashSet<TestSuiteMemberOutputBean>();

					for (String testSuiteMemberId : testSuiteMemberIds) {

						TestSuiteMemberOutputBean testSuiteMemberBean = testSuiteService
								.getMember(Integer.valueOf(testSuiteMemberId));

						if (testSuiteMemberBean != null && TestSuiteMemberTypeEnum.TESTCASE.getValue()
								.equals(testSuiteMemberBean.getMemberType())) {
							sourceMemberBeans.add(testSuiteMemberBean);
						}

						else {
							sourceMemberBeans.addAll(getAllTestCaseMembersRecursive(testSuiteMemberBean));
						}

					}

					cloneParamBean.setSourceMemberBeans(sourceMemberBeans);
					
					// The key is built from the logged-in user's key and created empty before the
					// worker starts, so it exists when the client first reads progress.
					String progressBarKey = "TEST_CASE_CLONE_KEY_" + jiraAuthenticationContext.getLoggedInUser().getKey();
					activeJobService.createKey(progressBarKey, "");

					// The worker is a new plain thread holding the bean, which carries the user
					// captured on the request thread. Its InvalidDataException is only logged, so
					// the client never receives clone errors in this reply.
					Thread thread = new Thread() {
						public void run() {
							try {
								testSuiteService.cloneTestCases(cloneParamBean);
							} catch (InvalidDataException e) {
								log.debug(e.getMessage(), e);
								log.error(e.getMessage());
							}
						}
					};
					thread.start();
					output.put("progressEntityKey", progressBarKey);

				}
			} catch (Exception e) {
				log.debug(e.getMessage(), e);
				log.error(e.getMessage());
				return Response.serverError().entity(e.getMessage()).build();
			}
		}

		return Response.ok(output.toString()).build();

	}

	// Collects every test case member beneath a suite member, depth first. A null member or a test
	// case member yields an empty set. For example, suite A holding case c1 and suite B, where B
	// holds c2, yields c1 and c2.
	private Set<TestSuiteMemberOutputBean> getAllTestCaseMembersRecursive(
			TestSuiteMemberOutputBean testSuiteMemberBean) {

		Set<TestSuiteMemberOutputBean> memberTesCases = new HashSet<TestSuiteMemberOutputBean>();

		if (testSuiteMemberBean != null
				&& TestSuiteMemberTypeEnum.TESTSUITE.getValue().equals(testSuiteMemberBean.getMemberType())) {

			TestSuiteOutputBean suiteOutputBean = null;

			try {
				// The member's memberId is used as the suite id. If the suite cannot be loaded,
				// the stack trace is printed and the member contributes nothing.
				suiteOutputBean = testSuiteService.getTestSuite(testSuiteMemberBean.getMemberId().intValue());
			} catch (InvalidDataException e) {
				e.printStackTrace();
			}
			if (suiteOutputBean != null && suiteOutputBean.getTestSuiteMembers() != null) {

				for (TestSuiteMemberOutputBean member : suiteOutputBean.getTestSuiteMembers()) {

					if (TestSuiteMemberTypeEnum.TESTCASE.getValue().equals(member.getMemberType())) {
						memberTesCases.add(member);
					} else {
						// Every non-test-case child is treated as a nested suite and expanded the
						// same way, so the result reaches test cases at any depth.
						memberTesCases.addAll(getAllTestCaseMembersRecursive(member));
					}
				}

			}

		}

		return memberTesCases;
	}

}
