package com.zalviria.synapse.rest;

import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.service.TestRunService;

import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

/**
 * Starts an ad hoc run of a test case (its own cycle, outside any plan) for the logged-in user, as
 * the test case's ad hoc run panel asks; the run is then executed on ShowTestRunDetail.
 */
@Path("adhocTestRun")
@Produces({ MediaType.APPLICATION_JSON })
public class AdhocTestRunREST {

	private static final Logger log = Logger.getLogger(AdhocTestRunREST.class);

	private final TestRunService testRunService;

	public AdhocTestRunREST(TestRunService testRunService) {
		this.testRunService = testRunService;
	}

	/** Answers the new run's id and cycle id. */
	@POST
	@Path("create")
	public Response create(@FormParam("testCaseId") Long testCaseId) {
		try {
			TestRunOutputBean run = testRunService.createAdhocTestRun(testCaseId, null);
			return Response.ok("{\"runId\":" + run.getID() + ",\"cycleId\":" + run.getCycle().getID() + "}").build();
		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
			return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build();
		}
	}
}
