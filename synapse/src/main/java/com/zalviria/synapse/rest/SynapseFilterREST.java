/*
 * Exposes POST endpoints under synapseFilter that pass form fields to SynapseFilterService and
 * return its result in a 200 response. Only addFilter reads the logged-in user, passing that
 * user's id as a string for the user argument. In every endpoint, an InvalidDataException from the
 * service becomes a 400 plain-text reply through the shared invalid helper. Other exceptions are
 * not caught here.
 */
package com.zalviria.synapse.rest;

import com.atlassian.jira.component.ComponentAccessor;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.filter.service.SynapseFilterService;

import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

/**
 * Saves, renames and deletes the logged-in user's report filters, as the save-as dialog and the
 * filter list submit them.
 */
@Path("synapseFilter")
@Produces({ MediaType.APPLICATION_JSON })
public class SynapseFilterREST {

	private static final Logger log = Logger.getLogger(SynapseFilterREST.class);

	private final SynapseFilterService synapseFilterService;

	// The service arrives through the constructor and is kept final, so each endpoint calls the
	// same instance.
	public SynapseFilterREST(SynapseFilterService synapseFilterService) {
		this.synapseFilterService = synapseFilterService;
	}

	/** Answers the saved filter with its id. */
	@POST
	@Path("addFilter")
	public Response addFilter(@FormParam("projectId") Long projectId, @FormParam("category") String category,
			@FormParam("moduleName") String moduleName, @FormParam("filterType") String filterType,
			@FormParam("filterName") String filterName, @FormParam("filterQuery") String filterQuery,
			@FormParam("isDefault") boolean isDefault) {
		try {
			// String.valueOf turns the user's Long id into its decimal text, so for example id
			// 10200 is sent as "10200".
			String user = String.valueOf(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser().getId());
			return Response.ok(synapseFilterService.addFilter(user, projectId, category, moduleName, filterType, filterName,
					filterQuery, isDefault)).build();
		} catch (InvalidDataException e) {
			return invalid(e);
		}
	}

	/** A blank name, query or default flag keeps the saved one. */
	@POST
	@Path("updateFilter")
	public Response updateFilter(@FormParam("filterId") Integer filterId, @FormParam("filterName") String filterName,
			@FormParam("filterQuery") String filterQuery, @FormParam("isDefault") String isDefault) {
		try {
			// isDefault is a String here, unlike the boolean in addFilter, so the service can tell
			// an absent or blank flag apart from an explicit false.
			return Response.ok(synapseFilterService.updateFilter(filterId, filterName, filterQuery, isDefault)).build();
		} catch (InvalidDataException e) {
			return invalid(e);
		}
	}

	@POST
	@Path("deleteFilter")
	public Response deleteFilter(@FormParam("filterId") Integer filterId) {
		try {
			// The body is the string form of whatever deleteFilter returns.
			return Response.ok(String.valueOf(synapseFilterService.deleteFilter(filterId))).build();
		} catch (InvalidDataException e) {
			return invalid(e);
		}
	}

	// Logs at debug with the stack trace and answers 400 with the exception message, setting
	// text/plain over the class-level JSON type.
	private static Response invalid(InvalidDataException e) {
		log.debug(e.getMessage(), e);
		return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build();
	}
}
