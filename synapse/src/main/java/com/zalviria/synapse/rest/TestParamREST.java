/*
 * Exposes REST endpoints for test parameters, their values, and test iterations built from those
 * values. Each endpoint reads a JSON body or query parameters and checks user-entered text with
 * PluginUtil before calling TestParamService. Most responses wrap HTML fragments from
 * TestParamsHelper in an HtmlResponseWrapper. Any exception, including a JSON key missing from the
 * body, becomes a 500 response whose body is the exception message. Adding or deleting an
 * iteration ends with a call to getTestIterations, so the client gets the whole iteration table
 * rendered again.
 */
package com.zalviria.synapse.rest;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.json.JSONObject;
import com.zalviria.synapse.bean.HtmlResponseWrapper;
import com.zalviria.synapse.bean.IterationParamOutputBean;
import com.zalviria.synapse.bean.TestIterationInputBean;
import com.zalviria.synapse.bean.TestIterationOutputBean;
import com.zalviria.synapse.bean.TestParamOutputBean;
import com.zalviria.synapse.bean.TestParamValueOutputBean;
import com.zalviria.synapse.bean.TestStepParamOutputBean;
import com.zalviria.synapse.bean.TestStepParamValueInputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.service.TestParamService;
import com.zalviria.synapse.service.impl.TestParamsHelper;
import com.zalviria.synapse.util.PluginUtil;

import java.util.Collection;
import java.util.List;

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

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

@Path("testParam")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public class TestParamREST {

	private static Logger log = Logger.getLogger(TestParamREST.class);
	private final TestParamService testParamService;
	private final ProjectManager projectManager;
	private final I18nHelper i18nHelper;

	public TestParamREST(TestParamService testParamService,ProjectManager projectManager,I18nHelper i18nHelper) {
		this.testParamService = testParamService;
		this.projectManager = projectManager;
		this.i18nHelper = i18nHelper;
	}

	/** Test parameter APIs **/
	@Path("addTestParam")
	@POST
	public Response addTestParam(String testParamData) {
		// Creates a parameter from the body fields paramName, scope and projectKey, and returns
		// the created bean as JSON.
		try {
			JSONObject jsonObject = new JSONObject(testParamData);
			String paramName = jsonObject.getString("paramName");
			Integer scope = jsonObject.getInt("scope");

			String projectKey = jsonObject.getString("projectKey");
			Project project = projectManager.getProjectByCurrentKey(projectKey);
			// If no project has the given key, the scope reference stays 0 and the parameter is
			// still created with that reference.
			Long scopeRefId=0l;
			if(project != null) {
				scopeRefId=project.getId();
			}
			// The name is checked before anything is stored. When the check fails, the name is
			// HTML-escaped and placed in the localized error text.
			if(!PluginUtil.validateTestParamString(paramName)){
				throw new InvalidDataException(i18nHelper.getText("synapse.test.params.error.param.invalid",StringEscapeUtils.escapeHtml(paramName)));
			}
			TestParamOutputBean testParam = testParamService.createTestParam(paramName,scope,scopeRefId);

			return Response.ok(testParam).build();
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
        	return Response.serverError().entity(e.getMessage()).build();
        }
	}

	// Deletes the parameter whose id is in the body's "paramId" field. When the service returns
	// false the status is still 200, with "failed" as the wrapped text, so clients must read the
	// wrapper rather than the status.
	@Path("delteTestParam")
	@DELETE
	public Response delteTestParam(String testParamData) {
		try {
			JSONObject jsonObject = new JSONObject(testParamData);
			Integer testParamaId = jsonObject.getInt("paramId");

			boolean paramDeleted = testParamService.deleteTestParam(testParamaId);

			if(paramDeleted) {
				return Response.ok(new HtmlResponseWrapper("success")).build();
			} else {
				return Response.ok(new HtmlResponseWrapper("failed")).build();
			}
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
        	return Response.serverError().entity(e.getMessage()).build();
        }
	}

	@Path("getTestParams")
	@GET
	public Response getTestParams(@QueryParam("projectKey") String projectKey, @Context HttpServletRequest request) {
		// An unknown project key returns the plain string "no-data" instead of a wrapper, so
		// clients have to tell the two response shapes apart.
		try {
			Project project = projectManager.getProjectByCurrentKey(projectKey);
			if(project != null) {
				String html = "";
				// The cast requires the service to return a List for this project.
				List<TestParamOutputBean> testParams = (List<TestParamOutputBean>) testParamService.getProjectTestParams(project.getId());
				// For each parameter, the output has a row numbered from 1, then its value rows,
				// then an input row for a new value. For example, two parameters with 3 and 0
				// values give 1+3+1 and 1+0+1, so 7 rows. With no parameters the wrapper holds an
				// empty string.
				if(testParams != null && testParams.size() > 0) {
					int counter = 1;
					for(TestParamOutputBean testParam : testParams) {
						html += TestParamsHelper.getParamRowHtml(testParam, counter++, request.getContextPath(), i18nHelper);
						Collection<TestParamValueOutputBean> testParamValues = testParam.getTestParamValues();
						if(testParamValues != null && testParamValues.size() > 0) {
							for(TestParamValueOutputBean testParamValue : testParamValues) {
								html += TestParamsHelper.getParamValueRowHtml(testParamValue, request.getContextPath(), i18nHelper);
							}
						}
						html += TestParamsHelper.getNewParamValueRowHtml(testParam, i18nHelper);
					}
				}
				HtmlResponseWrapper htmlResponseWrapper = new HtmlResponseWrapper(html);
				return Response.ok(htmlResponseWrapper).build();
			} else {
				return Response.ok("no-data").build();
			}
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
	    	return Response.serverError().entity(e.getMessage()).build();
       }
	}

	/** Test Param Value APIs **/
	@Path("addTestParamValue")
	@POST
	public Response addTestParamValue(String testParamValueData, @Context HttpServletRequest request) {
		// Adds a value to the parameter named by the body's testParamId and returns the HTML row
		// for the new value.
		try {
			JSONObject jsonObject = new JSONObject(testParamValueData);
			Integer testParamId = jsonObject.getInt("testParamId");
			String testParamValue = jsonObject.getString("testParamValue");
			if(!PluginUtil.validateTestParamString(testParamValue)){
				throw new InvalidDataException(i18nHelper.getText("synapse.test.params.error.param.value.invalid",StringEscapeUtils.escapeHtml(testParamValue)));
			}
			TestParamValueOutputBean testParamValueBean = testParamService.createTestParamValue(testParamId, testParamValue);

			String html = TestParamsHelper.getParamValueRowHtml(testParamValueBean, request.getContextPath(), i18nHelper);
			HtmlResponseWrapper htmlResponseWrapper = new HtmlResponseWrapper(html);
			// The id of the new value goes in data1 next to the HTML, so the client gets it
			// without parsing the markup.
			htmlResponseWrapper.setData1(String.valueOf(testParamValueBean.getId()));
			return Response.ok(htmlResponseWrapper).build();
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
		    return Response.serverError().entity(e.getMessage()).build();
		}
	}

	@Path("updateTestParamValue")
	@PUT
	public Response updateTestParamValue(String testParamValueData, @Context HttpServletRequest request) {
		// Renames the value whose id is in paramValueId and returns its rebuilt HTML row. The new
		// text goes through the same check as when a value is added.
		try {
			JSONObject jsonObject = new JSONObject(testParamValueData);
			Integer paramValueId = jsonObject.getInt("paramValueId");
			String testParamValue = jsonObject.getString("newParamValue");
			if(!PluginUtil.validateTestParamString(testParamValue)){
				throw new InvalidDataException(i18nHelper.getText("synapse.test.params.error.param.value.invalid",StringEscapeUtils.escapeHtml(testParamValue)));
			}
			TestParamValueOutputBean testParamValueBean = testParamService.updateTestParamValue(paramValueId, testParamValue);

			String html = TestParamsHelper.getParamValueRowHtml(testParamValueBean, request.getContextPath(), i18nHelper);
			return Response.ok(new HtmlResponseWrapper(html)).build();
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
	    	return Response.serverError().entity(e.getMessage()).build();
		}
	}

	@Path("deleteTestParamValue")
	@DELETE
	public Response deleteTestParamValue(String testParamValueData) {
		// Deletes the value named by testParamValueId and answers 200 with "success" or "failed"
		// taken from the service's boolean.
		try {
			JSONObject jsonObject = new JSONObject(testParamValueData);
			Integer testParamValueId = jsonObject.getInt("testParamValueId");

			boolean valueDeleted = testParamService.deleteTestParamValue(testParamValueId);

			if(valueDeleted) {
				return Response.ok(new HtmlResponseWrapper("success")).build();
			} else {
				return Response.ok(new HtmlResponseWrapper("failed")).build();
			}
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
        	return Response.serverError().entity(e.getMessage()).build();
        }
	}

	/** Test Param Value APIs **/
	@Path("getTestParamValues")
	@GET
	public Response getTestParamValues(@QueryParam("testParamId") Integer testParamId) {
		try {
			// Unlike the other endpoints, this returns the value beans as JSON rather than HTML.
			// The query parameter goes to the service unchanged, even when it is absent.
			Collection<TestParamValueOutputBean> testParams = testParamService.getTestParamValues(testParamId);
			return Response.ok(testParams).build();
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
	    	return Response.serverError().entity(e.getMessage()).build();
	    }
	}

	/** Test Iteration APIs **/
	@Path("addTestIteration")
	@POST
	public Response addTestIteration(TestIterationInputBean testIterationInputBean) {
		try {
			// An iteration needs at least one step-parameter value. A value id of -1 is rejected
			// with the same blank-value error as an empty list, so no iteration is created unless
			// every step has a value.
			Collection<TestStepParamValueInputBean> paramValues = testIterationInputBean.getTestStepParamValues();
			if(paramValues == null || paramValues.size() == 0) {
				throw new InvalidDataException(i18nHelper.getText("synapse.test.params.error.iteration.new.blank.value"));
			} else {
				for(TestStepParamValueInputBean testStepParamValue : paramValues) {
					if(testStepParamValue.getTestParamValueId() == -1) {
						throw new InvalidDataException(i18nHelper.getText("synapse.test.params.error.iteration.new.blank.value"));
					}
				}
			}
			// The new number is the order number of the last iteration in the service's list plus
			// one. For example, if the last one has order 4 the new one is 5; with no iterations
			// it is 1. This depends on the list being sorted by order number.
			List<TestIterationOutputBean> testIterations = (List<TestIterationOutputBean>) testParamService.getTestIterations(testIterationInputBean.getTestCaseId());
			if(testIterations != null && testIterations.size() > 0) {
				TestIterationOutputBean testIterationOutputBean = testIterations.get(testIterations.size() - 1);
				testIterationInputBean.setIterationNumber(testIterationOutputBean.getOrderNumber() + 1);
			} else {
				testIterationInputBean.setIterationNumber(1);
			}
			// The iteration name is the localized label, a space and the number, such as "<label>
			// 5". The same number is stored as its order.
			TestIterationOutputBean testIteration = testParamService.createTestIteration(i18nHelper.getText("synapse.test.params.label.iteration.name") + " " + testIterationInputBean.getIterationNumber(), testIterationInputBean.getIterationNumber(), testIterationInputBean.getTestCaseId());
			// If the service returns no iteration, no parameter links are created, but the table
			// is still rendered again and returned.
			if(testIteration != null) {
				for(TestStepParamValueInputBean paramValue : paramValues) {
					testParamService.createTestIterationParam(testIteration.getId(), paramValue.getTestStepParamId(),paramValue.getTestParamValueId());
				}
			}
			return getTestIterations(testIterationInputBean.getTestCaseId());
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
	    	return Response.serverError().entity(e.getMessage()).build();
        }
	}

	@Path("getTestIterations")
	@GET
	public Response getTestIterations(@QueryParam("testCaseId") Long testCaseId) {
		// Renders every iteration's parameter rows, then one input row for a new iteration.
		try {
			Collection<TestIterationOutputBean> testIterations = testParamService.getTestIterations(testCaseId);
			String html = "";
			if(testIterations != null && testIterations.size() > 0) {
				// iterationsCount numbers iterations from 1 by position and also counts iterations
				// that have no parameters. velocityCount starts again at 1 inside each iteration,
				// so every iteration's rows are numbered from 1.
				int iterationsCount=1;
				for(TestIterationOutputBean testIteration : testIterations) {
					Collection<IterationParamOutputBean> iterationParams = testIteration.getIterationParams();
					if(iterationParams != null && iterationParams.size() > 0) {
						int velocityCount=1;
						for(IterationParamOutputBean iterationParam : iterationParams) {
							html += TestParamsHelper.getIterationRowHtml(iterationParam.getTestIteration(), iterationParam, iterationParam.getTestStepParam(), i18nHelper,velocityCount++,iterationsCount);
						}
					}
					iterationsCount++;
				}
			}

			// The new-iteration row is built from the test case's step parameters and is appended
			// even when there are no iterations, so the output is never empty.
			Collection<TestStepParamOutputBean> testStepParams = testParamService.getTestStepParamsByTestCase(testCaseId);
			html += TestParamsHelper.getNewIterationRowHtml(testStepParams, i18nHelper);

			return Response.ok(new HtmlResponseWrapper(html)).build();
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
	    	return Response.serverError().entity(e.getMessage()).build();
	    }
	}

	@Path("deleteTestIteration")
	@DELETE
	public Response deleteTestIteration(String testIterationData) {
		// The iteration is looked up first because its test case id is needed both for the delete
		// and for rendering the table again.
		try {
			JSONObject jsonObject = new JSONObject(testIterationData);
			Integer testIterationId = jsonObject.getInt("testIterationId");
			TestIterationOutputBean testIteration = testParamService.getTestIteration(testIterationId);
			if(testIteration != null) {
				Long testCaseId = testIteration.getTestCase();
				boolean valueDeleted = testParamService.deleteTestIteration(testCaseId,testIterationId);
				if(valueDeleted) {
					return getTestIterations(testCaseId);
				}
			}
			// Reached when the iteration does not exist or the service reports it was not deleted.
			// Both cases give a 500 with the generic invalid-input message.
			throw new InvalidDataException(i18nHelper.getText("synapse.validation.invalid.input"));
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
        	return Response.serverError().entity(e.getMessage()).build();
        }
	}
	
	@Path("reorderTestIteration")
	@PUT
	public Response reorderTestIteration(@QueryParam("testIterationId") Integer testIterationId,
			@QueryParam("refTestIterationId") Integer refTestIterationId) {
		log.debug("Reordering Test Iteration with id:" + testIterationId + " and reference id:" + refTestIterationId);
		try {
			// A reference id of -1 from the client is turned into null before the service is
			// called. What null means for the new position is up to the service.
			refTestIterationId = refTestIterationId == -1 ? null : refTestIterationId;
			testParamService.reorderTestIteration(testIterationId, refTestIterationId);

			return Response.ok().build();
	    } catch (Exception e) {
	    	log.error(e.getMessage());
	    	log.debug(e.getMessage(), e);
	    	return Response.serverError().entity(e.getMessage()).build();
	    }
	}
	
}
