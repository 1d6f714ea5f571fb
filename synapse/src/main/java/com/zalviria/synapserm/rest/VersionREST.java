/*
 * Handles issue versions in three ways. It creates a version with notes and returns its rendered
 * tab-row HTML, it edits a version's notes for that version's author, and it returns the issue as
 * it stood when a version was created. VersionService holds the version records, and IssueVersion
 * rebuilds the past issue state from the current issue and a date. An InvalidDataException from
 * the service is answered with 400.
 */
package com.zalviria.synapserm.rest;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.DateFieldFormat;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapserm.bean.HtmlResponseWrapper;
import com.zalviria.synapserm.bean.VersionBean;
import com.zalviria.synapserm.service.VersionService;
import com.zalviria.synapserm.version.IssueVersion;
import com.zalviria.synapserm.version.SynapseIssueWrapper;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

@Path("version")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public class VersionREST {
	
	private static final Logger log = Logger.getLogger(VersionREST.class);
	
	// The Velocity template for one row of the version tab panel, rendered by createVersion for
	// the new version.
	private static final String VERSION_PANEL_ROW_TEMPLATE = "templates/issuetabpanels/version-tab-row-view.vm";
	private IssueManager issueManager;
	private VersionService versionService;
	private DateTimeFormatterFactory dateTimeFormatterFactory;
	private DateFieldFormat dateFieldFormat;
	
	public VersionREST(IssueManager issueManager, VersionService versionService, 
			DateFieldFormat dateFieldFormat, 
			DateTimeFormatterFactory dateTimeFormatterFactory) {
		this.issueManager = issueManager;
		this.versionService = versionService;
		this.dateTimeFormatterFactory = dateTimeFormatterFactory;
		this.dateFieldFormat = dateFieldFormat;
	}
	
	// The service creates the version from issueId and notes, while the issue object is fetched
	// separately only to fill the template. The row is rendered with the default Velocity
	// parameters plus version, issue and, when someone is logged in, loggedUser.
	@Path("createVersion")
	@POST
	public Response createVersion(@QueryParam(value = "notes") final String notes,@QueryParam(value = "issueId") final Long issueId, @Context HttpServletRequest request) {
		Issue issue = issueManager.getIssueObject(issueId);
		VersionBean versionBean = null;
		try {
			versionBean = versionService.createVersion(issueId, notes);
		} catch (InvalidDataException e) {
			e.printStackTrace();
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
		final Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		final VelocityManager vm = ComponentAccessor.getVelocityManager();
		velocityParams.put("version", versionBean);
		velocityParams.put("issue", issue);
		// An anonymous request leaves loggedUser out of the parameters rather than setting it to
		// null.
		if (ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser() != null) {
			velocityParams.put("loggedUser", ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser().getDisplayName());
		}
		// The empty directory argument makes the template path resolve exactly as the constant
		// gives it.
		final String html = vm.getEncodedBody("", VERSION_PANEL_ROW_TEMPLATE, null, velocityParams);
		log.debug("Get Version Html - html : " + html);
		return Response.ok(new HtmlResponseWrapper(html)).build();
	}
	
	// Updates the notes of version versionNo only when the current user's key equals that
	// version's author, and echoes the saved notes back on success.
	@Path("saveNotes")
	@POST
	public Response saveNotes(@QueryParam(value = "notes") final String notes,@QueryParam(value = "issueId") final Long issueId, @QueryParam(value= "versionNo") final Integer versionNo, @Context HttpServletRequest request) {
		issueManager.getIssueObject(issueId);
		try {
			final List<VersionBean> version = versionService.getVersion(issueId, versionNo);
			final ApplicationUser applicationUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
			// Only the first element of the returned list is checked. A null or empty list takes
			// the 403 branch, just as a different author does.
			if(version != null && version.size() > 0 && version.get(0).getAuthor().equals(applicationUser.getKey())){
				versionService.editNotes(issueId, notes, versionNo);
			} else {
				return Response.status(Response.Status.FORBIDDEN).build();
			}
		} catch (InvalidDataException e) {
			e.printStackTrace();
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
		return Response.ok(new HtmlResponseWrapper(notes)).build();
	}
	
	// Returns a SynapseIssueWrapper serialized as the response body. A missing issue and a user
	// without BROWSE_PROJECTS both get 403, and an unknown version gets 404.
	@Path("getVersion")
	@GET
	public Response getVersion(@QueryParam(value = "versionNo") final Integer versionNo, @QueryParam(value= "issueId") final Long issueId, @Context HttpServletRequest request) {
		Issue issue = issueManager.getIssueObject(issueId);
		if (issue == null || !ComponentAccessor.getPermissionManager().hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser())) {
			return Response.status(Response.Status.FORBIDDEN).build();
		}
		SynapseIssueWrapper issueWrapper = null;
		try {
			List<VersionBean> version = versionService.getVersion(issueId, versionNo);
			if (version == null || version.isEmpty()) {
				return Response.status(Response.Status.NOT_FOUND).build();
			}
			// The issue is rebuilt at the first matching version's creation date using the
			// injected date formatting collaborators.
			IssueVersion issueVersion = new IssueVersion(issue, this.dateTimeFormatterFactory, this.dateFieldFormat);
			issueWrapper = issueVersion.getVersion(version.get(0).getCreatedDate());
		} catch (InvalidDataException e) {
			e.printStackTrace();
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
		return Response.ok(issueWrapper).build();
	}
}
