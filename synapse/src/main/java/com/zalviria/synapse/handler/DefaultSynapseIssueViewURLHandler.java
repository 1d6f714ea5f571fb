/*
 * handleGetRequest resolves the issue-view module from the first path segment and builds a
 * RequirementIssueWordView from it. It then renders either a whole requirement suite, with members
 * filtered through canBrowse, or a single issue. Finally it writes the result as a UTF-8 Word
 * download. POST requests take the same path. The services passed to the constructor are shared
 * and read-only; each request gets its own view.
 */
package com.zalviria.synapse.handler;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.plugin.issueview.IssueViewModuleDescriptor;
import com.atlassian.jira.plugin.issueview.IssueViewRequestParams;
import com.atlassian.jira.plugin.issueview.IssueViewRequestParamsHelper;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.PluginAccessor;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.util.PluginUtil;
import com.zalviria.synapserm.bean.ReqSuiteMemberOutputBean;
import com.zalviria.synapserm.bean.ReqSuiteOutputBean;
import com.zalviria.synapserm.constant.PluginConstant;
import com.zalviria.synapserm.service.RequirementService;
import com.zalviria.synapserm.service.RequirementSuiteService;
import com.zalviria.synapserm.web.issue.views.RequirementIssueWordView;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Serves the Word export of requirements. The path after the servlet is
 * "/{issue-view module key}/{ISSUE-KEY}/{file name}": the module (a complete key, or a module key
 * of this plug-in) supplies the "header", "view" and "footer" templates of a
 * RequirementIssueWordView, which renders the requirement with its child requirements as chapters.
 * With a "suiteId" parameter the issue key may be left out, and every requirement of that
 * requirement suite becomes a top chapter ("1", "2", ...). Only issues the user may browse are
 * exported. With the "noResponseHeaders" parameter no download headers are set.
 */
public class DefaultSynapseIssueViewURLHandler implements SynapseIssueViewURLHandler {

	private static final Logger log = Logger.getLogger(DefaultSynapseIssueViewURLHandler.class);
	/** Where the export servlet is mapped, below the context path. */
	public static final String SERVLET_URL = "/plugins/servlet/synapse/requirementexport";
	private static final String CONTENT_TYPE = "application/vnd.ms-word";
	private static final String FILE_EXTENSION = "doc";

	private final PluginAccessor pluginAccessor;
	private final IssueManager issueManager;
	private final IssueViewRequestParamsHelper issueViewRequestParamsHelper;
	private final RequirementService requirementService;
	private final RequirementSuiteService requirementSuiteService;

	public DefaultSynapseIssueViewURLHandler(final PluginAccessor pluginAccessor, final IssueManager issueManager,
			final IssueViewRequestParamsHelper issueViewRequestParamsHelper, final UserManager userManager,
			final RequirementService requirementService, final RequirementSuiteService requirementSuiteService) {
		this.pluginAccessor = pluginAccessor;
		this.issueManager = issueManager;
		this.issueViewRequestParamsHelper = issueViewRequestParamsHelper;
		this.requirementService = requirementService;
		this.requirementSuiteService = requirementSuiteService;
	}

	@Override
	public void handleGetRequest(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		// defaultString turns a null path info into "", and split treats adjacent slashes as one,
		// so "/view//KEY/" gives ["view", "KEY"] and an absent path gives an empty array.
		final String[] path = StringUtils.split(StringUtils.defaultString(request.getPathInfo()), '/');
		if (path.length == 0) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "No issue view given");
			return;
		}
		final IssueViewModuleDescriptor descriptor = getIssueViewDescriptor(path[0]);
		if (descriptor == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "Unknown issue view: " + path[0]);
			return;
		}
		final JiraAuthenticationContext authenticationContext = ComponentAccessor.getJiraAuthenticationContext();
		final ApplicationUser user = authenticationContext.getLoggedInUser();
		// A new view is built for each request, and init hands it the descriptor before any
		// rendering call below.
		final RequirementIssueWordView wordView = new RequirementIssueWordView(authenticationContext,
				ComponentAccessor.getComponent(CommentManager.class), ComponentAccessor.getApplicationProperties(),
				requirementService);
		wordView.init(descriptor);
		// Taken from the request's whole parameter map and passed to every rendering call.
		final IssueViewRequestParams params = issueViewRequestParamsHelper.getIssueViewRequestParams(request.getParameterMap());

		final String content;
		final String fileName;
		final String suiteId = request.getParameter("suiteId");
		// Only an all-digit suiteId takes the suite branch; a signed, blank or absent one falls
		// through to the single-issue branch.
		if (StringUtils.isNumeric(suiteId) && StringUtils.isNotEmpty(suiteId)) {
			ReqSuiteOutputBean suite;
			List<Issue> requirements;
			try {
				suite = requirementSuiteService.getSuite(Integer.valueOf(suiteId));
				requirements = getSuiteRequirements(suite, user);
			} catch (InvalidDataException e) {
				// A failed lookup is treated like an unknown suite: both values are nulled, and
				// the check below answers with 404.
				log.debug(e.getMessage(), e);
				suite = null;
				requirements = null;
			}
			if (suite == null) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND, "Unknown requirement suite: " + suiteId);
				return;
			}
			// The header and footer wrap the chapters appended in between into one document titled
			// with the suite name.
			final StringBuilder document = new StringBuilder(wordView.getHeader(suite.getSuiteName(), null));
			int chapter = 1;
			// Chapters count only the requirements the user may browse; with three members of
			// which the second is hidden, the chapters are "1" and "2".
			for (Issue requirement : requirements) {
				document.append(descriptor.getHtml("view", wordView.getRequirementBody(requirement, params, String.valueOf(chapter++))));
			}
			// The footer gets the first requirement, or null when the suite has no visible
			// requirement.
			document.append(wordView.getFooter(requirements.isEmpty() ? null : requirements.get(0)));
			content = document.toString();
			fileName = suite.getSuiteName();
		} else {
			// A key in the path wins over an issueKey parameter.
			final String issueKey = path.length > 1 ? path[1] : request.getParameter("issueKey");
			// Upper-cased so that a lower-case key in the URL still finds the issue; a blank key
			// skips the lookup and ends in 404.
			final Issue issue = StringUtils.isBlank(issueKey) ? null : issueManager.getIssueObject(issueKey.toUpperCase());
			if (issue == null) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND, "Unknown issue: " + issueKey);
				return;
			}
			// Existence is checked before permission, so an unknown key gives 404 and an existing
			// but hidden issue gives 403.
			if (!canBrowse(issue, user)) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN, "No permission to view " + issue.getKey());
				return;
			}
			content = wordView.getContent(issue, params);
			fileName = issue.getKey();
		}

		// Any value of the parameter, even an empty one, suppresses the download headers; only its
		// absence sets them.
		if (request.getParameter(NO_HEADERS_PARAMETER) == null) {
			// URLEncoder turns spaces into "+", which is swapped for "%20" so the filename* form
			// decodes correctly; "My Suite" becomes "My%20Suite.doc".
			final String encodedName = URLEncoder.encode(fileName + "." + FILE_EXTENSION, "UTF-8").replace("+", "%20");
			response.setHeader("Content-Disposition", "attachment; filename=\"" + encodedName + "\"; filename*=UTF-8''" + encodedName);
			response.setHeader("Cache-Control", "private, must-revalidate");
		}
		// The charset is declared in the content type and set on the response before getWriter, so
		// the writer encodes the content as UTF-8.
		response.setContentType(CONTENT_TYPE + ";charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
		final PrintWriter writer = response.getWriter();
		writer.write(content);
		writer.flush();
	}

	@Override
	public void handlePostRequest(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		// POST is answered exactly like GET, with the same parameters.
		handleGetRequest(request, response);
	}

	/**
	 * The servlet path that serves the given view, without the context path (callers put that in
	 * front); the issue key and file name follow it.
	 */
	@Override
	public String getURLWithoutContextPath(final IssueViewModuleDescriptor issueViewModuleDescriptor, final String contextPath) {
		// Uses the complete key, which getIssueViewDescriptor splits again at the colon when the
		// URL comes back.
		return SERVLET_URL + "/" + issueViewModuleDescriptor.getCompleteKey() + "/";
	}

	/**
	 * A complete key ("plugin:module") or a module key of this plug-in; null unless it names an
	 * issue-view module.
	 */
	private IssueViewModuleDescriptor getIssueViewDescriptor(final String key) {
		// Without a colon, the key is a module of this plug-in; "other.plugin:word" splits at its
		// first colon into plug-in "other.plugin" and module "word".
		final String pluginKey = key.contains(":") ? StringUtils.substringBefore(key, ":") : PluginUtil.getPluginKey();
		final String moduleKey = key.contains(":") ? StringUtils.substringAfter(key, ":") : key;
		final var plugin = pluginAccessor.getPlugin(pluginKey);
		if (plugin == null) {
			return null;
		}
		final Object moduleDescriptor = plugin.getModuleDescriptor(moduleKey);
		// A module of any other kind gives null, which the caller answers with 404.
		return moduleDescriptor instanceof IssueViewModuleDescriptor ? (IssueViewModuleDescriptor) moduleDescriptor : null;
	}

	private List<Issue> getSuiteRequirements(final ReqSuiteOutputBean suite, final ApplicationUser user) throws InvalidDataException {
		final List<Issue> requirements = new ArrayList<Issue>();
		if (suite == null) {
			return requirements;
		}
		final Collection<ReqSuiteMemberOutputBean> members = requirementSuiteService.getSuiteMembers(suite.getId(), null);
		if (members != null) {
			for (ReqSuiteMemberOutputBean member : members) {
				// Only members of the issue kind are exported; any other member kind is skipped.
				if (PluginConstant.REQ_SUITE_MEMBER_TYPE_ISSUE.equals(member.getMemberType())) {
					final Issue requirement = issueManager.getIssueObject(member.getMember());
					// A member whose issue no longer resolves, or that the user may not browse, is
					// dropped without error and takes no chapter number.
					if (requirement != null && canBrowse(requirement, user)) {
						requirements.add(requirement);
					}
				}
			}
		}
		return requirements;
	}

	private boolean canBrowse(final Issue issue, final ApplicationUser user) {
		// The user is null when nobody is logged in, and is passed on unchanged to the permission
		// check.
		return ComponentAccessor.getPermissionManager().hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, user);
	}
}
