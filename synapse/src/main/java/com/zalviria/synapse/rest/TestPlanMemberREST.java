/*
 * Turns form posts under testPlanMember into TestPlanMemberService calls. Endpoints that return
 * members convert each TestPlanMemberOutputBean through toMap, so the JSON holds only id, test
 * case key and tester name. removeMember and reorder answer the plain string SUCCESS instead. In
 * each endpoint, an InvalidDataException from the service becomes a 400 plain-text reply through
 * invalid, and other exceptions propagate.
 */
package com.zalviria.synapse.rest;

import com.zalviria.synapse.bean.TestPlanMemberOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.service.TestPlanMemberService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

/**
 * The test plan member operations (add, remove, assign a tester, reorder) over the member service,
 * as the member panel's picker and list call them.
 */
@Path("testPlanMember")
@Produces({ MediaType.APPLICATION_JSON })
public class TestPlanMemberREST {

	private static final Logger log = Logger.getLogger(TestPlanMemberREST.class);

	private final TestPlanMemberService testPlanMemberService;

	public TestPlanMemberREST(TestPlanMemberService testPlanMemberService) {
		this.testPlanMemberService = testPlanMemberService;
	}

	/** testCaseKeys: comma separated test case keys. */
	@POST
	@Path("addMembers")
	public Response addMembers(@FormParam("testPlanId") Long testPlanId, @FormParam("testCaseKeys") String testCaseKeys) {
		try {
			// Keys are split on commas without trimming, so "A-1, A-2" gives "A-1" and " A-2" with
			// its space, and "A-1," gives just "A-1". An empty string gives one empty key, and a
			// missing parameter passes null rather than an empty list.
			List<String> keys = testCaseKeys == null ? null : Arrays.asList(testCaseKeys.split(","));
			List<Map<String, Object>> added = new ArrayList<>();
			// Builds one map per member the service returns, keeping the service's order.
			for (TestPlanMemberOutputBean member : testPlanMemberService.addMembers(testPlanId, keys)) {
				added.add(toMap(member));
			}
			return Response.ok(added).build();
		} catch (InvalidDataException e) {
			return invalid(e);
		}
	}

	@POST
	@Path("removeMember")
	public Response removeMember(@FormParam("memberId") Integer memberId) {
		try {
			testPlanMemberService.removeMember(memberId);
			return Response.ok("SUCCESS").build();
		} catch (InvalidDataException e) {
			return invalid(e);
		}
	}

	/** A blank tester clears the assignment. */
	@POST
	@Path("assignTester")
	public Response assignTester(@FormParam("memberId") Integer memberId, @FormParam("tester") String tester) {
		try {
			testPlanMemberService.assignTestPlanMember(memberId, tester);
			// Reloads the member after the assignment so the reply shows the tester as stored,
			// including a cleared one.
			return Response.ok(toMap(testPlanMemberService.getTestPlanMember(memberId))).build();
		} catch (InvalidDataException e) {
			return invalid(e);
		}
	}

	/** Places the member right below afterMemberId, or at the top without it. */
	@POST
	@Path("reorder")
	public Response reorder(@FormParam("memberId") Integer memberId, @FormParam("afterMemberId") Integer afterMemberId) {
		try {
			testPlanMemberService.reorderTestPlanMember(memberId, afterMemberId);
			return Response.ok("SUCCESS").build();
		} catch (InvalidDataException e) {
			return invalid(e);
		}
	}

	// The LinkedHashMap keeps insertion order, so the keys are iterated as id, testCaseKey,
	// testerName.
	private static Map<String, Object> toMap(TestPlanMemberOutputBean member) {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("id", member.getID());
		map.put("testCaseKey", member.getTestCaseKey());
		map.put("testerName", member.getTesterName());
		return map;
	}

	// Logs at debug with the stack trace and returns 400 with the message as text/plain,
	// overriding the class-level JSON type.
	private static Response invalid(InvalidDataException e) {
		log.debug(e.getMessage(), e);
		return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build();
	}
}
