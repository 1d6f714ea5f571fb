/*
 * Restores a single-user picker custom field from a change-history entry, and renders the field as
 * the user's display name so two issues can be compared. setCustomFieldValue passes to
 * setUserPickerSingleUser, which searches for users by the entry's "from" string in the logged-in
 * user's context and stores the first match. getComparedBean renders both issues through
 * getViewHtml, flags a change when the HTML differs, and renders a string diff of the two results
 * through the compare template.
 */
package com.zalviria.synapserm.customfields.processor;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapserm.bean.CompareJiraFieldBean;
import com.zalviria.synapserm.helper.StringDifferenceHelper;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class is responsible for building the html value of single user picker
 * custom fields and setting their value on an issue.
 */
public class UserPickerCFValueProcessor implements CustomFieldValueProcessor {

	private static final Logger log = Logger
			.getLogger(UserPickerCFValueProcessor.class);
	
		
	/**
	 * The search runs with the logged-in user's service context, so the result can depend on who
	 * is logged in. If the service returns null or an empty list, the field is left as it was, and
	 * the issue is still returned. If the search returns two users, the first one in list order is
	 * stored.
	 */
	public MutableIssue setUserPickerSingleUser(ChangeItemBean itemBean, CustomField cusfield, MutableIssue issueObject) {
		log.debug("About to set the User picker single user value in issue Object " + itemBean);
		// Resolve the user from the stored string and use the first match
		UserSearchService userService = ComponentAccessor.getComponent(UserSearchService.class);
		JiraServiceContext context = new JiraServiceContextImpl(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
		List<ApplicationUser> appUserList = userService.findUsers(context, itemBean.getFromString());
		if(appUserList!=null && appUserList.size()>0) {
			issueObject.setCustomFieldValue(cusfield, appUserList.get(0));
		}
		log.debug("Have set the User picker single user value in the issue object successfully!");
		return issueObject;
	}
	
	@Override
	public MutableIssue setCustomFieldValue(ChangeItemBean itemBean, CustomField cusfield, MutableIssue issueObject) {
		return setUserPickerSingleUser(itemBean, cusfield, issueObject);
	}

	@Override
	public boolean isFieldChanged(Issue leftIssue, Issue rightIssue) {
		// Returns false for every pair of issues; for this field, a difference is reported only
		// through the valueChanged flag set in getComparedBean.
		return false;
	}

	@Override
	public CompareJiraFieldBean getComparedBean(Issue leftIssue,
			Issue rightIssue, CustomField cusfield) {
		CompareJiraFieldBean compareJiraFieldBean = new CompareJiraFieldBean();
		compareJiraFieldBean.setFieldName(cusfield.getName());
		String leftValue = getViewHtml(leftIssue, cusfield);
		compareJiraFieldBean.setLeftViewHtml(leftValue);
		String rightValue = getViewHtml(rightIssue, cusfield);
		compareJiraFieldBean.setRightViewHtml(rightValue);
		log.debug("leftValue : " + leftValue);
		log.debug("rightValue : " + rightValue);
		// The two sides are compared as rendered HTML, so two users with the same display name
		// count as equal. The flag is only ever set to true here.
		if(!leftValue.equals(rightValue)) {
			compareJiraFieldBean.setValueChanged(true);
		}
		// Do the string diff and render it as the compared view
		StringDifferenceHelper differenceHelper = new StringDifferenceHelper();
		LinkedList<StringDifferenceHelper.Diff> diffs = differenceHelper.diff_main(leftValue, rightValue);
	    differenceHelper.diff_cleanupSemantic(diffs);
	    
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		velocityParams.put("diffs", diffs);
		log.debug("VelocityParams :" + velocityParams);

		VelocityManager vm = ComponentAccessor.getVelocityManager();
		// The whole template path is passed, with an empty directory argument and no base URL; the
		// cleaned diffs are the template's only added parameter.
		String html = vm.getEncodedBody("", "/templates/compare/fields/compare-view.vm", null, velocityParams);
		compareJiraFieldBean.setComparedViewHtml(html);
		log.debug("Returning html : " + html);
		return compareJiraFieldBean;
	}

	@Override
	public String getViewHtml(Issue issue, CustomField cusfield) {
		log.debug("About to build the view html from the custom field " + cusfield.getName());
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		Object value = issue.getCustomFieldValue(cusfield);
		log.debug("Value of the custom field " + cusfield.getName() + " for the value : " + value);
		// An empty field adds no "value" key. A set value must be an ApplicationUser and is shown
		// by display name, not by username.
		if(value != null) {
			ApplicationUser valueMap = (ApplicationUser)value;
			velocityParams.put("value", (valueMap!=null?valueMap.getDisplayName() : ""));
			log.debug("VelocityParams :" + velocityParams);
		}
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		String html = vm.getEncodedBody("", "/templates/view/fields/simple-field-view.vm", null, velocityParams);
		log.debug("Returning html : " + html);
		return html;
	}

	/**
	 * Given a bracketed list string such as "[a, b]", drops the first and last characters and then
	 * every space, giving "a,b". A null or whitespace-only input returns an empty string.
	 */
	public String getStringKeys(String rawKeys) {
		if(rawKeys!=null && rawKeys.trim().length()>0) {
			return rawKeys.substring(1, rawKeys.length()-1).replaceAll(" ", "");
		}
		return "";
	}
}
