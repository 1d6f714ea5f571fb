package com.zalviria.synapse.issue.views;

import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.plugin.issueview.IssueViewModuleDescriptor;
import com.atlassian.jira.plugin.issueview.IssueViewRequestParams;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.JiraVelocityUtils;

import java.util.Map;

/**
 * Base of the plug-in's issue views (documents built from an issue). The views render through the
 * templates of their issue-view module descriptor: "header", "view" and "footer".
 */
public abstract class SynapseAbstractIssueView {

	protected final JiraAuthenticationContext jiraAuthenticationContext;
	protected final CommentManager commentManager;
	protected final ApplicationProperties applicationProperties;
	protected IssueViewModuleDescriptor descriptor;

	protected SynapseAbstractIssueView(final JiraAuthenticationContext jiraAuthenticationContext, final CommentManager commentManager,
			final ApplicationProperties applicationProperties) {
		this.jiraAuthenticationContext = jiraAuthenticationContext;
		this.commentManager = commentManager;
		this.applicationProperties = applicationProperties;
	}

	/**
	 * Binds the view to the module descriptor whose templates it renders; must be called before any
	 * content is asked for.
	 */
	public void init(final IssueViewModuleDescriptor issueViewModuleDescriptor) {
		this.descriptor = issueViewModuleDescriptor;
	}

	public IssueViewModuleDescriptor getDescriptor() {
		return descriptor;
	}

	/** The whole document for one issue. */
	public abstract String getContent(Issue issue, IssueViewRequestParams issueViewRequestParams);

	public abstract String getBody(Issue issue, IssueViewRequestParams issueViewRequestParams);

	public abstract String getHeader(Issue issue);

	public abstract String getFooter(Issue issue);

	/** Whether the header links the host's style sheets; documents opened outside the host say no. */
	protected boolean printCssLinks() {
		return true;
	}

	/** Link back to the page the document was made from, or null for none. */
	protected abstract String getLinkToPrevious(Issue issue);

	/**
	 * Renders the "header" template with the document title and, when given, the link back.
	 */
	public String getHeader(final String title, final String linkToPrevious) {
		final Map<String, Object> headerParams = JiraVelocityUtils.getDefaultVelocityParams(jiraAuthenticationContext);
		headerParams.put("title", title);
		headerParams.put("linkToPrevious", linkToPrevious);
		headerParams.put("printCssLinks", printCssLinks());
		headerParams.put("baseurl", applicationProperties.getString(APKeys.JIRA_BASEURL));
		return descriptor.getHtml("header", headerParams);
	}
}
