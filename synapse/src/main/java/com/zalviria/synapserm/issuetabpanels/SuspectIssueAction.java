/*
 * Renders the suspect tab panel for one issue. getHtml asks a new SuspectFlagEnablerHelper for the
 * issue's flagged child-requirement links and flagged test-case links. It puts them into the
 * default Velocity parameters together with the issue and the action itself, then renders the
 * suspect panel template. Passing the action lets the template call getIssueForKey while it
 * renders.
 */
package com.zalviria.synapserm.issuetabpanels;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapserm.bean.SuspectBean;
import com.zalviria.synapserm.helper.SuspectFlagEnablerHelper;
import com.zalviria.synapserm.service.VersionService;

import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;

public class SuspectIssueAction implements IssueAction {
	private static final String SUSPECT_PANEL_TEMPLATE = "templates/issuetabpanels/suspect-tab-panel.vm";

	private static final Logger log = Logger.getLogger(SuspectIssueAction.class);

	private VersionService versionService;

	private Issue issue;

	public SuspectIssueAction(VersionService versionService, Issue issue) {
		this.versionService = versionService;
		this.issue = issue;
	}

	@Override
	public String getHtml() {
		log.debug("Get Version Html - issue id : " + issue);
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		
		SuspectFlagEnablerHelper suspectFlagEnablerHelper = new SuspectFlagEnablerHelper();
		
		// A new helper is built on every render, so nothing is cached between page loads; the two
		// link values below are both read from this one bean.
		SuspectBean suspectBean = suspectFlagEnablerHelper.getSuspectEnableFields(issue);
		
		velocityParams.put("childReqLinkWithFlag", suspectBean.getChildReqLinkWithFlag());
		velocityParams.put("testCaseLinkWithFlag", suspectBean.getTestCaseLinkWithFlag());
		velocityParams.put("issue", issue);
		// Exposing the action as "this" is what lets the template call getIssueForKey.
		velocityParams.put("this", this);
		String html = vm.getEncodedBody("", SUSPECT_PANEL_TEMPLATE, null, velocityParams);
		log.debug("Get Version Html - html : " + html);
		return html;
	}

	@Override
	public Date getTimePerformed() {
		// No timestamp is attached to this action.
		return null;
	}

	@Override
	public boolean isDisplayActionAllTab() {
		return false;
	}
	
	/**
	 * Looks the issue up through Jira's issue manager by its current key only.
	 */
	public Issue getIssueForKey(String key) {
		return ComponentAccessor.getIssueManager().getIssueByCurrentKey(key);
	}
}
