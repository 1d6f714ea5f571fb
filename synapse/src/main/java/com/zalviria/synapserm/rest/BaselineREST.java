/*
 * Serves the "baseline" REST resource. It renders HTML for a project's baselines grouped by group,
 * for one baseline's items and for a comparison of two baselines, and it deletes baselines and
 * renames groups from JSON request bodies. Data comes from baselineService, and BaselineHelper
 * turns it into markup that is returned inside an HtmlResponseWrapper. The collaborators are
 * supplied through the setters at the end of the class, and compareBaselines passes most of them
 * on to the comparison. Caught failures are logged and answered with a 500 response.
 */
package com.zalviria.synapserm.rest;

import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.label.LabelUtil;
import com.atlassian.jira.issue.views.SearchLinkGenerator;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.util.DateFieldFormat;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapserm.bean.BaselineComparisonInputBean;
import com.zalviria.synapserm.bean.BaselineDisplayBean;
import com.zalviria.synapserm.bean.BaselineItemDisplayBean;
import com.zalviria.synapserm.bean.BaselineOutputBean;
import com.zalviria.synapserm.bean.GroupOutputBean;
import com.zalviria.synapserm.bean.HtmlResponseWrapper;
import com.zalviria.synapserm.bean.OrderBean;
import com.zalviria.synapserm.helper.BaselineHelper;
import com.zalviria.synapserm.service.BaselineService;
import com.zalviria.synapserm.service.VersionService;
import com.zalviria.synapserm.util.PluginUtil;
import com.zalviria.synapserm.version.IssueVersion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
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

@Path("baseline")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public class BaselineREST {

	// Each handler logs a caught failure twice: at debug with the stack trace, and at error with
	// the message only.
	private static final Logger log = Logger.getLogger(BaselineREST.class);
	// None of the collaborators below is assigned in a constructor, so each one is null until its
	// setter has been called.
	private BaselineService baselineService;
	private VersionService versionService;
	private IssueVersion issueVersion;
	private IssueManager issueManager;
	private DateTimeFormatterFactory dateTimeFormatterFactory;
	private DateFieldFormat dateFieldFormat;
	private FieldVisibilityManager fieldVisibilityManager;
	private SearchLinkGenerator searchLinkGenerator;
	private LabelUtil labelUtil;
	private PermissionManager permissionManager;
	private I18nHelper i18nHelper;

	// Fetches the project's baselines, buckets them by group and renders them; any exception,
	// including runtime ones, becomes an empty 500 response.
	@GET
	@Path("getBaselines")
	public Response getBaselines(@QueryParam("projectKey") final String projectKey,
			@Context HttpServletRequest request) {

		try {

			// The sort keys are handed to the service in list order, GROUP_ID before ID, and both
			// are ascending.
			OrderBean order1 = new OrderBean();
			order1.setKey("GROUP_ID");
			order1.setOrder("ASC");

			OrderBean order2 = new OrderBean();
			order2.setKey("ID");
			order2.setOrder("ASC");

			List<OrderBean> orders = new ArrayList<OrderBean>();
			orders.add(order1);
			orders.add(order2);

			Collection<BaselineDisplayBean> baselines = this.baselineService.getBaselines(projectKey, orders);
			// A LinkedHashMap keeps the groups in the order their first baseline appears in the
			// service result. Merging into one bucket depends on equals and hashCode of the
			// GroupOutputBean returned by getGroup().
			Map<GroupOutputBean, List<BaselineDisplayBean>> groups = new LinkedHashMap<GroupOutputBean, List<BaselineDisplayBean>>();

			// A null or empty result leaves the map empty, and the helper is still called with it.
			if (baselines != null && baselines.size() > 0) {

				for (BaselineDisplayBean baselineDisplayBean : baselines) {

					List<BaselineDisplayBean> groupedBaselines = groups.get(baselineDisplayBean.getGroup());

					// Traced with groups A, A, B: the first A creates and stores a list, the
					// second A appends to it, and B creates a new list, giving {A:[a1,a2],
					// B:[b1]}.
					if (groupedBaselines == null) {
						groupedBaselines = new ArrayList<BaselineDisplayBean>();
						groups.put(baselineDisplayBean.getGroup(), groupedBaselines);
					}

					groupedBaselines.add(baselineDisplayBean);

				}
			}

			final String html = BaselineHelper.getBaselinesHtml(groups, request.getContextPath(), this.i18nHelper);
			return Response.ok(new HtmlResponseWrapper(html)).build();
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().build();
		}

	}

	// Loads the baseline record, used only for its name, and its items, then renders the items
	// with the plugin key. Only InvalidDataException is caught here, so any other exception leaves
	// this method.
	@GET
	@Path("getBaselineDetails")
	public Response getBaselineDetails(@QueryParam("baselineId") final Integer baselineId,
			@Context HttpServletRequest request) {

		try {

			final BaselineOutputBean baseline = this.baselineService.getBaseline(baselineId);
			final Collection<BaselineItemDisplayBean> baselineItemDisplayBeans = this.baselineService
					.getBaselineDetails(baselineId);

			final String pluginKey = PluginUtil.getPluginKey();
			final String html = BaselineHelper.getBaselineDetailsHtml(baselineItemDisplayBeans,
					request.getContextPath(), pluginKey, this.i18nHelper);

			// The wrapper carries the baseline's name beside the HTML so the caller can show a
			// title.
			final HtmlResponseWrapper htmlWrapper = new HtmlResponseWrapper(html);
			htmlWrapper.setName(baseline.getName());
			return Response.ok(htmlWrapper).build();
		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().build();
		}

	}

	// Renders the differences between two baselines' items as HTML.
	@GET
	@Path("compareBaselines")
	public Response compareBaselines(@QueryParam("baseline1Id") final Integer baseline1Id,
			@QueryParam("baseline2Id") final Integer baseline2Id, @Context HttpServletRequest request) {

		try {

			// Both ids must be present and positive; for example baseline1Id=3 with baseline2Id=0
			// gets a 500 with the localized message before the service is called.
			if (baseline1Id == null || baseline1Id <= 0 || baseline2Id == null || baseline2Id <= 0) {
				return Response.serverError()
						.entity(this.i18nHelper.getText("synapserm.baseline.compare.empty.baseline")).build();
			}

			Collection<BaselineItemDisplayBean> baseline1Items = this.baselineService.getBaselineDetails(baseline1Id);
			Collection<BaselineItemDisplayBean> baseline2Items = this.baselineService.getBaselineDetails(baseline2Id);

			// The input bean bundles both item collections with the Jira collaborators the
			// comparison needs. They are read through this class's getters, so they hold whatever
			// the setters supplied.
			BaselineComparisonInputBean comparisonInputBean = new BaselineComparisonInputBean();
			comparisonInputBean.setBaseline1Items(baseline1Items);
			comparisonInputBean.setBaseline2Items(baseline2Items);
			comparisonInputBean.setDateTimeFormatterFactory(this.getDateTimeFormatterFactory());
			comparisonInputBean.setDateFieldFormat(this.getDateFieldFormat());
			comparisonInputBean.setFieldVisibilityManager(this.getFieldVisibilityManager());
			comparisonInputBean.setIssueManager(this.getIssueManager());
			comparisonInputBean.setIssueVersion(this.getIssueVersion());
			comparisonInputBean.setLabelUtil(this.getLabelUtil());
			comparisonInputBean.setPermissionManager(this.getPermissionManager());
			comparisonInputBean.setSearchLinkGenerator(this.getSearchLinkGenerator());
			comparisonInputBean.setVersionService(this.getVersionService());

			final String html = BaselineHelper.getBaselineComparisons(comparisonInputBean, request.getContextPath(),
					this.i18nHelper);

			return Response.ok(new HtmlResponseWrapper(html)).build();
		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().build();
		}

	}

	// Expects a body such as {"baselineId": 7}. The baseline is looked up first and deleted by the
	// id of the found record. The responses are a "success" wrapper, "Unexpected error" when the
	// service reports false, or "Invalid Baseline passed" when nothing is found.
	@POST
	@Path("deleteBaseline")
	public Response deleteBaseline(final String data, @Context HttpServletRequest request) {

		try {

			// Malformed JSON or a missing or non-numeric baselineId raises JSONException, which is
			// answered below with a 500 carrying the exception message.
			final JSONObject jsonObject = new JSONObject(data);
			Integer baselineId = jsonObject.getInt("baselineId");

			if (baselineId == null || baselineId <= 0) {
				return Response.serverError().entity("Invalid Baseline").build();
			}

			BaselineOutputBean baseline = this.baselineService.getBaseline(baselineId);

			if (baseline != null) {
				boolean deleted = this.baselineService.deleteBaseline(baseline.getId());

				if (deleted) {
					return Response.ok(new HtmlResponseWrapper("success")).build();
				} else {
					return Response.serverError().entity("Unexpected error").build();
				}

			} else {
				return Response.serverError().entity("Invalid Baseline passed").build();
			}
		} catch (InvalidDataException | JSONException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();
		}

	}

	// Expects groupId, name and projectKey in the JSON body, and renames the group only when the
	// project has no group by that name.
	@POST
	@Path("updateGroup")
	public Response updateGroup(final String data, @Context HttpServletRequest request) {

		try {

			final JSONObject jsonObject = new JSONObject(data);

			// All three keys must be present, since a missing one raises JSONException before any
			// validation.
			Integer groupId = jsonObject.getInt("groupId");
			String groupName = jsonObject.getString("name");
			String projectKey = jsonObject.getString("projectKey");

			if (groupId == null || groupId <= 0) {
				return Response.serverError()
						.entity(this.i18nHelper.getText("synapserm.group.error.message.group.invalid")).build();
			}

			GroupOutputBean groupOutputBean = this.baselineService.getGroupByName(groupName, projectKey);

			// The rename runs only when the lookup finds nothing or a name that differs ignoring
			// case. For example, an existing "Release" blocks a request for "release", and the
			// duplicate message is built with the requested name. This also applies when the match
			// is the group being renamed, because its id is not compared with groupId.
			if (groupOutputBean == null || !groupOutputBean.getName().equalsIgnoreCase(groupName)) {

				GroupOutputBean group = this.baselineService.updateGroup(groupId, groupName);
				if (group != null) {
					return Response.ok(new HtmlResponseWrapper("success")).build();
				} else {
					return Response.serverError()
							.entity(this.i18nHelper.getText("synapserm.group.error.message.name.not.updated")).build();
				}
			} else {
				return Response.serverError()
						.entity(this.i18nHelper.getText("synapserm.group.error.message.name.duplicate", groupName))
						.build();
			}
		} catch (InvalidDataException | JSONException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();
		}

	}

	// The setters supply the collaborators above, and compareBaselines reads several of them back
	// through these getters.
	public BaselineService getBaselineService() {
		return baselineService;
	}

	public void setBaselineService(BaselineService baselineService) {
		this.baselineService = baselineService;
	}

	public VersionService getVersionService() {
		return versionService;
	}

	public void setVersionService(VersionService versionService) {
		this.versionService = versionService;
	}

	public IssueVersion getIssueVersion() {
		return issueVersion;
	}

	public void setIssueVersion(IssueVersion issueVersion) {
		this.issueVersion = issueVersion;
	}

	public IssueManager getIssueManager() {
		return issueManager;
	}

	public void setIssueManager(IssueManager issueManager) {
		this.issueManager = issueManager;
	}

	public DateTimeFormatterFactory getDateTimeFormatterFactory() {
		return dateTimeFormatterFactory;
	}

	public void setDateTimeFormatterFactory(DateTimeFormatterFactory dateTimeFormatterFactory) {
		this.dateTimeFormatterFactory = dateTimeFormatterFactory;
	}

	public DateFieldFormat getDateFieldFormat() {
		return dateFieldFormat;
	}

	public void setDateFieldFormat(DateFieldFormat dateFieldFormat) {
		this.dateFieldFormat = dateFieldFormat;
	}

	public FieldVisibilityManager getFieldVisibilityManager() {
		return fieldVisibilityManager;
	}

	public void setFieldVisibilityManager(FieldVisibilityManager fieldVisibilityManager) {
		this.fieldVisibilityManager = fieldVisibilityManager;
	}

	public SearchLinkGenerator getSearchLinkGenerator() {
		return searchLinkGenerator;
	}

	public void setSearchLinkGenerator(SearchLinkGenerator searchLinkGenerator) {
		this.searchLinkGenerator = searchLinkGenerator;
	}

	public LabelUtil getLabelUtil() {
		return labelUtil;
	}

	public void setLabelUtil(LabelUtil labelUtil) {
		this.labelUtil = labelUtil;
	}

	public PermissionManager getPermissionManager() {
		return permissionManager;
	}

	public void setPermissionManager(PermissionManager permissionManager) {
		this.permissionManager = permissionManager;
	}

	public I18nHelper getI18nHelper() {
		return i18nHelper;
	}

	public void setI18nHelper(I18nHelper i18nHelper) {
		this.i18nHelper = i18nHelper;
	}

}
