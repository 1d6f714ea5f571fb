/*
 * REST resource under columnConfig that lets the logged-in user view, save and reset their own
 * column layout for a project and module. fetchColConfig loads the user's configuration, falls
 * back to the module default, marks locked columns disabled and returns the popup HTML from
 * ColumnConfigHelper wrapped in HtmlResponseWrapper. saveColumnConfig replaces all columns of the
 * user's configuration, creating it first if absent, and restoreDefaultColumnConfig deletes it so
 * later fetches fall back to the default. Exceptions are logged and answered with a server error
 * response.
 */
package com.zalviria.synapse.core.column.config;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.core.column.config.service.ColumnConfigService;
import com.zalviria.synapse.core.common.bean.HtmlResponseWrapper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@Path("columnConfig")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public class ColumnConfigREST {
    
	private final static Logger log = Logger.getLogger(ColumnConfigREST.class);
	
	private final ColumnConfigService columnConfigService;

	private final I18nHelper i18nHelper;

	public ColumnConfigREST(ColumnConfigService columnConfigService,
			I18nHelper i18nHelper) {
		this.columnConfigService = columnConfigService;
		this.i18nHelper = i18nHelper;
	}

	// excludeFields and lockFields are comma-separated field ids; either may be blank.
	@GET
	@Path("fetchColConfig")
	public Response fetchColConfig(@QueryParam(value = "componentId") String componentId,
						  		   @QueryParam(value = "projectId") Long projectId, 
						  		   @QueryParam(value = "moduleName") String moduleName,
						  		   @QueryParam(value = "excludeFields") String excludeFields,
						  		   @QueryParam(value = "lockFields") String lockFields) {
		try {

			ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
			
			// With no logged-in user, user.getId() throws and the catch answers with a server
			// error.
			ColumnConfigOutputBean columnConfigOutputBean = columnConfigService.getColumnConfig(user.getId(), projectId, moduleName);
        	
			// The default is loaded even when the user has a configuration, because the helper
			// uses it to extend the list of pickable fields.
			ColumnConfigOutputBean defaultColumnConfigOutputBean = columnConfigService.getDefaultColumnConfig(moduleName);
			
			if(columnConfigOutputBean == null) {
				columnConfigOutputBean = defaultColumnConfigOutputBean;
			}
			
			List<String> excludeIds = null;
			if(StringUtils.isNotBlank(excludeFields)) {
				// Ids are split without trimming, so "status, summary" yields " summary" with a
				// leading space, which matches no field id.
				excludeIds = Arrays.asList(excludeFields.split(","));
			}
			
			List<String> lockIds = null;
			if(StringUtils.isNotBlank(lockFields)) {
				lockIds = Arrays.asList(lockFields.split(","));
			}
			
			// Both lookups can come back null, in which case the helper and template receive a
			// null configuration.
			if(columnConfigOutputBean != null) {
				// getHeaders returns the cached column beans, so disabling one here also marks it
				// in the configuration object handed to the template.
				Map<String, ColumnOutputBean> headers = columnConfigOutputBean.getHeaders();
				if(headers != null && headers.size() > 0 && lockIds != null) {
					for(String lockFieldId : lockIds) {
						// Headers are keyed by the resolved field id, so a lock id only takes
						// effect for a column that resolved in getHeaders.
						ColumnOutputBean columnOutputBean = headers.get(lockFieldId);
						if(columnOutputBean != null) {
							columnOutputBean.setDisabled(true);
						}
					}
				}
			}
			
			String html = ColumnConfigHelper.getColumnConfigPopupHtml(componentId, user, columnConfigOutputBean, defaultColumnConfigOutputBean, excludeIds, i18nHelper);
			return Response.ok(new HtmlResponseWrapper(html)).build();

		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
		}
		// Any exception is logged and answered with a server error response.
		return Response.serverError().build();
	}
	
	@POST
	@Path("saveColumnConfig")
	public Response saveColumnConfig(ColumnConfigComponent component) {
		try {

			// An empty or missing field list is refused with a translated message, so a layout
			// always keeps at least one column.
			if (component != null
					&& (component.getConfigFields() == null || component
							.getConfigFields().size() <= 0)) {
				return Response
						.serverError()
						.entity(i18nHelper
								.getText("synapse.col.config.error.atleast.one.column"))
						.build();
			}

			ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();

			ColumnConfigOutputBean columnConfigOutputBean = columnConfigService.getColumnConfig(user.getId(),
							component.getProject(), component.getModule());
			
			if(columnConfigOutputBean == null) {
				columnConfigOutputBean = columnConfigService.addColumnConfig(user.getId(), component.getProject(), 
                		component.getModule(), component.getCategory());
			}
			else {
				// Existing columns are deleted first so the submitted list replaces the old layout
				// instead of being appended to it.
				columnConfigService.deleteColumns(columnConfigOutputBean.getId());
			}

			// Orders start at 1 and follow submission order; three fields get 1, 2 and 3, which
			// ColumnOrderComparator later sorts by.
			int index = 1;
			for (ConfigurableField field : component.getConfigFields()) {
				columnConfigService.addColumn(columnConfigOutputBean.getId(),
						field.getFieldId(), field.getFieldName(), index++,
						"", field.getType());
			}

			return Response.ok(new HtmlResponseWrapper("success")).build();

		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();
		}
	}
	
	@POST
	@Path("restoreDefaultColumnConfig")
	public Response restoreDefaultColumnConfig(ColumnConfigComponent component) {
		try {
			ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
			ColumnConfigOutputBean columnConfigOutputBean = columnConfigService.getColumnConfig(user.getId(), component.getProject(), component.getModule());
			// When the user has no configuration there is nothing to delete and the call still
			// reports success.
			if(columnConfigOutputBean != null) {
				columnConfigService.deleteColumnConfig(columnConfigOutputBean.getId());
			}

			return Response.ok(new HtmlResponseWrapper("success")).build();

		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return Response.serverError().entity(e.getMessage()).build();
		}
	}
}
