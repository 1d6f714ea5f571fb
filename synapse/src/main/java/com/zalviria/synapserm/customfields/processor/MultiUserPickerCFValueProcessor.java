/*
 * Rebuilds a multi-user picker custom field on an issue from a change-history item and renders the
 * field as HTML for display and comparison. setCustomFieldValue hands off to
 * setUserPickerMultipleUser, which splits the item's display string on commas, looks each piece up
 * with the user search service and sets the field to the users found. getComparedBean renders both
 * issues through getViewHtml, which lists display names, flags a change when the two HTML strings
 * differ and passes a cleaned-up diff to a compare template.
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

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class MultiUserPickerCFValueProcessor implements
		CustomFieldValueProcessor {

	private final static Logger log = Logger.getLogger(MultiUserPickerCFValueProcessor.class);

	public MutableIssue setUserPickerMultipleUser(ChangeItemBean itemBean, CustomField cusfield, MutableIssue issueObject) {
		log.debug("About to set the User picker Multi user value in issue Object " + itemBean);
		UserSearchService userService = ComponentAccessor.getComponent(UserSearchService.class);
		// Searches run in the context of the logged-in user.
		JiraServiceContext context = new JiraServiceContextImpl(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
		List<ApplicationUser> applicationUsers = new ArrayList<>();
		// A null fromString gives no tokens. Tokens are split on commas only, so any space after a comma
		// stays part of the next token.
		StringTokenizer st = new StringTokenizer(itemBean.getFromString() == null ? "" : itemBean.getFromString(), ",");
		while(st.hasMoreTokens()){
			String userStr = st.nextToken();
			// Each token is used as a search query and only the first user returned is kept, so a
			// token that matches several users yields one, and a token matching none is dropped.
			List<ApplicationUser> appUserList = userService.findUsers(context, userStr);
			if(appUserList != null && appUserList.size() > 0){
				applicationUsers.add(appUserList.get(0));
			}
		}

		// The field is set even when no user was found, which leaves it an empty list.
		issueObject.setCustomFieldValue(cusfield, applicationUsers);
		log.debug("Have set the User picker Multi user value in the issue object successfully!");
		return issueObject;
	}

	public MutableIssue setCustomFieldValue(ChangeItemBean itemBean, CustomField cusfield, MutableIssue issueObject){
		return setUserPickerMultipleUser(itemBean, cusfield, issueObject);
	}

	public boolean isFieldChanged(Issue leftIssue, Issue rightIssue) {
		return false;
	}

	public CompareJiraFieldBean getComparedBean(Issue leftIssue, Issue rightIssue,CustomField cusfield) {
		CompareJiraFieldBean compareJiraFieldBean = new CompareJiraFieldBean();
		compareJiraFieldBean.setFieldName(cusfield.getName());

		String leftValue = getViewHtml(leftIssue, cusfield);
		compareJiraFieldBean.setLeftViewHtml(leftValue);
		String rightValue = getViewHtml(rightIssue, cusfield);
		compareJiraFieldBean.setRightViewHtml(rightValue);

		log.debug("leftValue : "+leftValue);
		log.debug("rightValue : "+rightValue);

		// Two issues count as changed only when their rendered names differ, so different users
		// sharing a display name compare equal.
		if(!leftValue.equals(rightValue)){
			compareJiraFieldBean.setValueChanged(true);
		}

		StringDifferenceHelper differenceHelper = new StringDifferenceHelper();
		LinkedList<StringDifferenceHelper.Diff> diffs = differenceHelper.diff_main(leftValue, rightValue);
		// The cleaned-up diff list is passed to the compare template under "diffs".
		differenceHelper.diff_cleanupSemantic(diffs);

		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		velocityParams.put("diffs", diffs);
		log.debug("VelocityParams :"+velocityParams);
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		String html = vm.getEncodedBody("", "/templates/compare/fields/compare-view.vm", null, velocityParams);

		compareJiraFieldBean.setComparedViewHtml(html);
		log.debug("Returning html : "+html);

		return compareJiraFieldBean;
	}

	public String getViewHtml(Issue issue, CustomField cusfield){

		log.debug("About to build the view html from the custom field "+cusfield.getName());
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();

		Object value = issue.getCustomFieldValue(cusfield);
		log.debug("Value of the custom field "+cusfield.getName()+" for the value : "+value);
		if(value != null){
			List<ApplicationUser> valueMap = (List<ApplicationUser>)value;
			List<String> userNames = new ArrayList<>();
			if(valueMap != null){
				for (ApplicationUser user : valueMap) {
					userNames.add(user.getDisplayName());
				}
			}
			// Example: users displayed as "Ann Lee" and "Bob Ray" render as "AnnLee,BobRay", since
			// getStringKeys strips every space.
			velocityParams.put("value", getStringKeys(userNames.toString()));

		}
		log.debug("VelocityParams :"+velocityParams);
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		// With a null field value no "value" entry is passed to the template.
		String html = vm.getEncodedBody("", "/templates/view/fields/simple-field-view.vm", null, velocityParams);

		log.debug("Returning html : "+html);
		return html;
	}

	// Strips the surrounding brackets of a list's toString() form and removes all spaces
	public String getStringKeys(String rawKeys){
		// Input "[a, b]" yields "a,b"; null or blank input yields "".
		if(rawKeys != null && rawKeys.trim().length() > 0){
			return rawKeys.substring(1,rawKeys.length()-1).replaceAll(" ", "");
		} else {
			return "";
		}
	}

}
