/*
 * Serves a GET endpoint that returns, as a JSON array of names, the versions of every project the
 * logged-in user may browse. It reads all versions and checks BROWSE_PROJECTS against each
 * version's project.
 */
package com.zalviria.synapse.rest;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.util.json.JSONArray;

import java.util.Collection;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path ("fixVersions")
@Consumes( { MediaType.APPLICATION_JSON })
@Produces( { MediaType.APPLICATION_JSON })
public class FixVesionREST {
	@GET
    @Path("fetchFixVersions")
	public Response doActivity() {
		JSONArray array = new JSONArray();
		Collection<Version> versions =ComponentAccessor.getVersionManager().getAllVersions();
		for (Version version : versions) {
			// The permission is checked once per version, not once per project. Names are added as
			// they are, so two projects with a version of the same name give that name twice.
			if (ComponentAccessor.getPermissionManager().hasPermission(ProjectPermissions.BROWSE_PROJECTS,
					ComponentAccessor.getProjectManager().getProjectObj(version.getProjectId()),
					ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser())) {
				array.put(version.getName());
			}
		}
		// The array is serialized to a JSON string before it goes into the response.
		return Response.ok(array.toString()).build();
	}
}
