/*
 * Renders a requirement issue and every requirement below it as one HTML document. getContent
 * joins three parts: a header titled with the issue key and summary, a body from the "view"
 * template, and a footer from the "footer" template. getRequirementBody builds the body from a
 * chapter tree. getChildRequirement makes that tree by walking RequirementService children
 * depth-first. Each chapter gets a dotted number and the comments the logged-in user can see.
 */
package com.zalviria.synapserm.web.issue.views;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.views.util.SearchRequestViewUtils;
import com.atlassian.jira.plugin.issueview.IssueViewRequestParams;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.JiraVelocityUtils;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.issue.views.SynapseAbstractIssueView;
import com.zalviria.synapserm.bean.ReqRelationOutputBean;
import com.zalviria.synapserm.service.RequirementService;
import com.zalviria.synapserm.web.issue.views.bean.RequirementChapterBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class RequirementIssueWordView extends SynapseAbstractIssueView {

	private static final Logger log = Logger.getLogger(RequirementIssueWordView.class);
	/**
	 * Supplies the parent-child requirement links that getChildRequirement follows at every level
	 * of the tree.
	 */
	private final RequirementService requirementService;

	public RequirementIssueWordView(final JiraAuthenticationContext jiraAuthenticationContext, final CommentManager commentManager,
			final ApplicationProperties applicationProperties,  final RequirementService requirementService) {
		super(jiraAuthenticationContext, commentManager, applicationProperties);
		this.requirementService = requirementService;
	}

	/**
	 * If building the chapter tree throws, the error is logged with the issue key and
	 * descriptor.getHtml is still called, with bodyParams left null.
	 */
	public String getBody(final Issue issue, final IssueViewRequestParams issueViewFieldParams) {
		Map<String, Object> bodyParams = null;
		try{	
			bodyParams = getRequirementBody(issue, issueViewFieldParams, "1");
		}catch(Exception e){
			log.error("Failed to build the requirement chapter tree for " + issue.getKey(), e);
		}
		return descriptor.getHtml("view", bodyParams);
	}

	/**
	 * The order is fixed as header, body, footer, and a body failure does not stop the header or
	 * footer from being produced.
	 */
	public String getContent(final Issue issue, final IssueViewRequestParams issueViewFieldParams) {
		return getHeader(issue) + getBody(issue, issueViewFieldParams) + getFooter(issue);
	}

	@Override
	protected boolean printCssLinks() {
		return false;
	}

	/**
	 * The title has the form "[#KEY] summary", for example "[#REQ-7] Login form". The
	 * previous-link argument is always null because of the override below.
	 */
	public String getHeader(final Issue issue) {
		return getHeader("[#" + issue.getKey() + "] " + issue.getSummary(), getLinkToPrevious(issue));
	}

	public String getFooter(final Issue issue) {
		// The footer starts from the default Velocity params and adds generation info for the
		// logged-in user.
		final Map<String, Object> footerParams = JiraVelocityUtils.getDefaultVelocityParams(jiraAuthenticationContext);
		footerParams.put("generatedInfo", SearchRequestViewUtils.getGeneratedInfo(jiraAuthenticationContext.getLoggedInUser()));
		return descriptor.getHtml("footer", footerParams);
	}

	@Override
	protected String getLinkToPrevious(final Issue issue) {
		return null;
	}

	/**
	 * The level string becomes the number of the root chapter, and getBody passes "1". The view
	 * itself goes in as "wordView" so the template can call its public methods.
	 */
	public Map<String, Object> getRequirementBody(final Issue issue, final IssueViewRequestParams issueViewFieldParams, String level) {
		final Map<String, Object> bodyParams = JiraVelocityUtils.getDefaultVelocityParams(jiraAuthenticationContext);
		// The counter 0 is ignored here, because a null parent makes the root take the given level
		// unchanged.
		RequirementChapterBean chapterBean = getChildRequirement(null, issue, 0, level);
		bodyParams.put("issue", issue);
		bodyParams.put("chapterBean", chapterBean);
		bodyParams.put("wordView", this);
		return bodyParams;
	}
	
	/**
	 * Builds the chapter bean for the given issue, recursing into its child requirements
	 * and numbering each chapter below the level of its parent.
	 */
	private RequirementChapterBean getChildRequirement(RequirementChapterBean parentBean, Issue issue, int counter, String level){
		final ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
		RequirementChapterBean chapterBean = new RequirementChapterBean();
		chapterBean.setIssue(issue);
		// Child numbers extend the parent's level. With root "1", its second child becomes "1.2"
		// and that child's first child becomes "1.2.1"; the level argument matters only at the
		// root.
		if(parentBean == null)
			chapterBean.setLevel(level);
		else
			chapterBean.setLevel(parentBean.getLevel()+"."+counter);
		Collection<ReqRelationOutputBean> childRequirements = null;
		List<RequirementChapterBean> childIssues = new ArrayList<RequirementChapterBean>();
		try {
			// getChildren may throw InvalidDataException. In that case the chapter keeps no child
			// list but still receives its comments below.
			childRequirements = requirementService.getChildren(issue.getId());
			log.debug("Child requirement : "+childRequirements);
			// Siblings are numbered from 1 in the order getChildren returns them.
			int tempCounter = 1;
			// the manager answers null for a requirement without children
			for (ReqRelationOutputBean childRequirement : childRequirements == null ? new ArrayList<ReqRelationOutputBean>() : childRequirements) {
				
				// Recursion depth equals the depth of the requirement hierarchy, since each child
				// builds its own subtree before the next sibling starts.
				RequirementChapterBean childChapterBean = getChildRequirement(chapterBean, childRequirement.getChildIssue(), tempCounter, level);
				childIssues.add(childChapterBean);
				tempCounter++;
			}
			chapterBean.setChildIssues(childIssues);
			
			List<String> reqKeys = new ArrayList<String>();
			reqKeys.add(issue.getKey());
			
		} catch (InvalidDataException e) {
			log.debug(e.getMessage());
		}
		// Only comments visible to the logged-in user are included in each chapter.
		List<Comment> comments = commentManager.getCommentsForUser(issue, user);
		// The comment list is reversed when the "jira.issue.actions.order" property is "desc", so
		// chapters follow the configured action order.
		if(applicationProperties.getDefaultBackedString("jira.issue.actions.order").equals("desc")){
			Collections.reverse(comments);
		}
		chapterBean.setComments(comments);
		return chapterBean;
	} 
}
