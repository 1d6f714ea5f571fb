/*
 * Lists every saved filter owned by the logged-in user, fetched by user id alone with no project
 * or module scope, for a filter listing page. If the service throws InvalidDataException the error
 * is logged, filters and contextPath stay unset, and the page still returns SUCCESS.
 */
package com.zalviria.synapse.web.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.filter.SynapseFilterOutputBean;
import com.zalviria.synapse.core.filter.service.SynapseFilterService;

import java.util.List;

import org.apache.log4j.Logger;

import webwork.action.ActionContext;

public class FiltersAction extends JiraWebActionSupport {

	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(FiltersAction.class);
	private final SynapseFilterService synapseFilterService;
	private List<SynapseFilterOutputBean> filters;
	private String contextPath;



	public FiltersAction(SynapseFilterService synapseFilterService) {
		this.synapseFilterService = synapseFilterService;
	}

	public String doShowFilters() {
		// The user's id is converted to text with String.valueOf before the lookup, the same key
		// format configureFilters uses in the report action.
		ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
		try {
			filters = synapseFilterService.getFilters(String.valueOf(user.getId()));
			contextPath = ActionContext.getRequest().getContextPath();
		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
		}
		return SUCCESS;
	}

	public List<SynapseFilterOutputBean> getFilters() {
		return filters;
	}

	public void setFilters(List<SynapseFilterOutputBean> filters) {
		this.filters = filters;
	}

	public String getContextPath() {
		return contextPath;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}


}
