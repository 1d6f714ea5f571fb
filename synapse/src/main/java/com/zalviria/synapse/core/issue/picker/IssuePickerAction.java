/*
 * Web action behind an issue picker. The framework fills the string fields through the setters,
 * and the view reads them back through the getters. Both entry points log the link name and issue
 * key, set maximumResults to "100" and return "success". The action label falls back to a
 * localized text when no action text was supplied.
 */
package com.zalviria.synapse.core.issue.picker;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class IssuePickerAction extends JiraWebActionSupport {

	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(IssuePickerAction.class);
	
	public String doShowIssuePicker(){
		log.debug("Viewing " + linkIssueName + " of " + issueKey);
		
		// Any maximumResults set through the setter before this call is replaced with "100".
		int maxiTestCase = 100;
		this.maximumResults = Integer.toString(maxiTestCase);
		return "success";
	}
	
	@Override
	public String doExecute(){
		log.debug("Viewing " + linkIssueName + " of " + issueKey);
		
		// Same as doShowIssuePicker: any earlier maximumResults is overwritten with "100".
		int maxiTestCase = 100;
		this.maximumResults = Integer.toString(maxiTestCase);
		return "success";
	}
	
	private String issueKey;
	private String serviceName;
	private String linkIssueType;
	private String linkIssueName;
	private String callback;
	private String actionText;
	private String maximumResults;
	/**
	 * Supplied through the constructor and used here only for the default label in getActionText.
	 */
	private final I18nHelper i18n;
	private String searchType;	
	private String otherId;	
	
	public IssuePickerAction(I18nHelper i18n) {
		this.i18n = i18n;
	}

	public String getLinkIssueType() {
		return linkIssueType;
	}

	public String getLinkIssueName() {
		return linkIssueName;
	}
	
	public String getIssueKey() {
		return issueKey;
	}
	
	public void setIssueKey(String issueKey) {
		this.issueKey = issueKey;
	}
	
	public String getServiceName() {
		return serviceName;
	}
	
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	
	public void setLinkIssueType(String linkIssueType) {
		this.linkIssueType = linkIssueType;
	}

	public void setLinkIssueName(String linkIssueName) {
		this.linkIssueName = linkIssueName;
	}
	
	public String getCallback() {
		return callback;
	}

	public void setCallback(String callback) {
		this.callback = callback;
	}

	public String getActionText() {
		// Only a null action text falls back to the localized link label, and an empty string is
		// returned as is.
		if (actionText != null)
			return actionText;
		else
			return this.i18n.getText("synapse.core.issue.picker.label.link");
	}

	public void setActionText(String actionText) {
		this.actionText = actionText;
	}

	public String getMaximumResults() {
		return maximumResults;
	}

	public void setMaximumResults(String maximumResults) {
		this.maximumResults = maximumResults;
	}

	public String getSearchType() {
		return searchType;
	}

	public void setSearchType(String searchType) {
		this.searchType = searchType;
	}

	public String getOtherId() {
		return otherId;
	}

	public void setOtherId(String otherId) {
		this.otherId = otherId;
	}	
}
