/*
 * Records a "Clear Suspect" entry in an issue's change history that names a child issue, without
 * changing any issue field. It checks that both issues exist and that the logged-in user may edit
 * the parent issue, then writes one change group holding one custom change item. Its dependencies
 * arrive through the constructor.
 */
package com.zalviria.synapserm.rest;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.history.ChangeLogUtils;
import com.atlassian.jira.issue.util.DefaultIssueChangeHolder;
import com.atlassian.jira.issue.util.IssueChangeHolder;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.DateFieldFormat;
import com.zalviria.synapserm.service.VersionService;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.ofbiz.core.entity.GenericValue;

@Path("suspect")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public class SuspectREST {
	
	private IssueManager issueManager;
	private VersionService versionService;
	private DateTimeFormatterFactory dateTimeFormatterFactory;
	private DateFieldFormat dateFieldFormat;
	
	public SuspectREST(IssueManager issueManager, VersionService versionService, 
			DateFieldFormat dateFieldFormat, 
			DateTimeFormatterFactory dateTimeFormatterFactory) {
		this.issueManager = issueManager;
		this.versionService = versionService;
		this.dateTimeFormatterFactory = dateTimeFormatterFactory;
		this.dateFieldFormat = dateFieldFormat;
	}
		
	// issueId identifies the parent by id and childIssueKey identifies the child by its current
	// key. The result is 404 if either issue is missing, 403 without EDIT_ISSUES on the parent,
	// and otherwise an empty 200.
	@Path("clearSuspect")
	@POST
	public Response clearSuspect(@QueryParam(value = "issueId") final Long reqId, @QueryParam(value = "childIssueKey") final String childIssueKey, @Context HttpServletRequest request) {
	 	Issue  issue  = issueManager.getIssueObject(reqId);
	 	Issue childIssue = issueManager.getIssueByCurrentKey(childIssueKey);
	 	if (issue == null || childIssue == null) {
	 		return Response.status(Response.Status.NOT_FOUND).build();
	 	}
	 	// Before and after are the same issue state because nothing on the issue is modified; the
	 	// history entry's content comes from the change item alone.
	 	GenericValue before = issue.getGenericValue();
	 	GenericValue after = issue.getGenericValue();
	 	ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
	 	if (!ComponentAccessor.getPermissionManager().hasPermission(ProjectPermissions.EDIT_ISSUES, issue, user)) {
	 		return Response.status(Response.Status.FORBIDDEN).build();
	 	}
	 	IssueChangeHolder changeHolder = new DefaultIssueChangeHolder();
	 	// The item has field type "custom", field "Clear Suspect", no old value and no new id, and
	 	// its new string is the child's key; a child keyed ABC-12 shows as Clear Suspect set to
	 	// ABC-12.
	 	ChangeItemBean changeItemBean = new ChangeItemBean("custom", "Clear Suspect", null, null, null, new StringBuffer().append(childIssue.getKey()).toString());
	 	changeHolder.addChangeItem(changeItemBean);
	 	// Passing false stops change items being generated from before and after, so only the
	 	// supplied item is written, attributed to the current user.
	 	ChangeLogUtils.createChangeGroup(user, before, after, changeHolder.getChangeItems(), false);
	 	return Response.ok().build();
	}
}
