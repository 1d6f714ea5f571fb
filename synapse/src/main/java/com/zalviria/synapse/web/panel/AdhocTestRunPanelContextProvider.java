/*
 * Supplies the template context for an issue panel that lists ad hoc test runs. Each call copies
 * the fragment's context parameters. It then adds the request's context path, read-only and
 * execute-permission flags, the issue's ad hoc runs from TestRunService, display settings, a
 * formatter for the logged-in user and the base URL. It also puts itself in the map so the
 * template can call getDefectKeys.
 */
package com.zalviria.synapse.web.panel;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.constant.SynapsePermission;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.manager.PermissionUtil;
import com.zalviria.synapse.service.TestRunService;
import com.zalviria.synapse.util.PluginUtil;
import com.opensymphony.util.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class AdhocTestRunPanelContextProvider extends AbstractJiraContextProvider {

	private final static Logger log = Logger.getLogger(AdhocTestRunPanelContextProvider.class);
	private final PermissionUtil permissionUtil;
	private final TestRunService testRunService;
	private final DateTimeFormatter dateTimeFormatter;
	
	public AdhocTestRunPanelContextProvider(PermissionUtil permissionUtil, TestRunService testRunService, 
			DateTimeFormatter dateTimeFormatter){
		this.permissionUtil = permissionUtil;
		this.testRunService = testRunService;
		// Narrowed once, at construction, to the COMPLETE style; the template receives it
		// narrowed to the logged-in user on each request.
		this.dateTimeFormatter = dateTimeFormatter.withStyle(DateTimeStyle.COMPLETE);
	}
    /**
     * {@inheritDoc}
     */
    public Map<String, Object> getContextMap(ApplicationUser user, JiraHelper jiraHelper) {
    	log.debug("Retrieving context for panel");
    	HttpServletRequest request = jiraHelper.getRequest();
	    	
    	//Get current issue
		Issue issue =  (Issue) jiraHelper.getContextParams().get("issue");

		// Requires an issue in the context params, because the permission check and the run lookup
		// below dereference it.
		Map<String, Object> contextMap = new HashMap<String, Object>(jiraHelper.getContextParams());
		contextMap.put("contextPath", request.getContextPath());
		// readOnly and hasPermission differ: readOnly reflects the licence and the user's edit
		// rights on the issue, while hasPermission reflects the project permission to execute test
		// runs.
		contextMap.put("readOnly", isReadOnly(issue));
		contextMap.put("hasPermission", permissionUtil.hasSynapsePermission(issue.getProjectObject(), SynapsePermission.EXECUTE_TESTRUNS));
		contextMap.put("adhocTestRuns", getAdhocTestRuns(issue));
		// Exposes this provider to the template so it can call getDefectKeys.
		contextMap.put("this", this);
		contextMap.put("defaultDisplayLength", Integer.valueOf("10"));
		contextMap.put("dateTimeFormatter", dateTimeFormatter.forLoggedInUser());
		contextMap.put("baseurl", ComponentAccessor.getApplicationProperties().getString("jira.baseurl"));
		contextMap.put("textutils",new TextUtils());
		return contextMap;
    }
    
    /**
     * Returns null, not an empty list, when the service throws InvalidDataException for the issue
     * id; the error is logged and the panel still renders.
     */
    private List<TestRunOutputBean> getAdhocTestRuns(Issue tcIssue){
    	log.debug("Retreiving html for adHoc runs");
    	List<TestRunOutputBean> testRuns = null;
    	try {
			testRuns = testRunService.getAdhocTestRuns(tcIssue.getId());
		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
		}
    	return testRuns;
    }
	
	/**
	 * Drops the first and last character and removes every space, so "[TP-1, TP-2]" becomes
	 * "TP-1,TP-2"; null or blank input gives an empty string.
	 */
	public String getDefectKeys(String rawKeys){
		if ( rawKeys != null && rawKeys.trim().length() > 0 ) 
			return rawKeys.substring(1,rawKeys.length()-1).replaceAll(" ", "");
		return "";
	}
    
    /**
     * True when the licence is invalid or the user cannot edit the issue; the licence check runs
     * first and short-circuits.
     */
    private boolean isReadOnly(Issue issue) {
    	return !PluginUtil.hasValidLicense() 
				|| !permissionUtil.hasEditPermission(issue);
    }

}
