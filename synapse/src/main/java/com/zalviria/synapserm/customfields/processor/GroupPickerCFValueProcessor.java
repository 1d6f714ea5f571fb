/*
 * Restores a single group picker custom field from a history change item, and renders it as text
 * for comparing two issues. setCustomFieldValue delegates to setGroupPickerSingleGroup, which
 * strips the wrapping characters from the change item's display string, looks the group up by name
 * and stores a list of at most one group. getViewHtml joins the stored groups' names into one
 * comma-separated string through getStringKeys and renders it with a simple-field template.
 * getComparedBean renders both issues this way, flags a difference when the strings differ and
 * renders a character diff with the compare template.
 */
package com.zalviria.synapserm.customfields.processor;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.group.search.GroupPickerSearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapserm.bean.CompareJiraFieldBean;
import com.zalviria.synapserm.helper.StringDifferenceHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class GroupPickerCFValueProcessor implements CustomFieldValueProcessor {

	private static final Logger log = Logger.getLogger(GroupPickerCFValueProcessor.class);
	
	public MutableIssue setGroupPickerSingleGroup(ChangeItemBean itemBean,CustomField cusfield, MutableIssue issueObject) {
		log.debug("About to set the Group Picker Single group value in issue Object "+itemBean);
		// Uses the display string, not the raw from value. A null string means no group was set
		// before the change, so the field is cleared.
		if(itemBean.getFromString() != null) {

			GroupPickerSearchService groupService = ComponentAccessor.getComponent(GroupPickerSearchService.class);
			
			List<Group> grpList = new ArrayList<Group>();
			String rawKeys = itemBean.getFromString();
			// Assumes the string is wrapped in one leading and one trailing character, such as
			// brackets: "[developers]" becomes the name developers. A blank string looks up the
			// empty name instead.
			Group grp = groupService.getGroupByName(rawKeys.trim().length() > 0 ? rawKeys.substring(1, rawKeys.length()-1).trim() : "");
			// An unknown name gives null and leaves the list empty, so the field is then set to an
			// empty list rather than null.
			if (grp != null) {
				grpList.add(grp);
			}
			
			issueObject.setCustomFieldValue(cusfield, grpList);	
		} else {
			
			issueObject.setCustomFieldValue(cusfield,null);	
			
		}
		log.debug("Have set the Group Picker Single group value in the issue object successfully!");
		return issueObject;
	}
	
	@Override
	public MutableIssue setCustomFieldValue(ChangeItemBean itemBean,CustomField cusfield, MutableIssue issueObject) {
			return setGroupPickerSingleGroup(itemBean, cusfield,issueObject);
	}

	@Override
	public boolean isFieldChanged(Issue leftIssue, Issue rightIssue) {
		// Always returns false; changes are detected from rendered HTML in getComparedBean.
		return false;
	}

	@Override
	public CompareJiraFieldBean getComparedBean(Issue leftIssue, Issue rightIssue,CustomField cusfield) {
		
		CompareJiraFieldBean compareJiraFieldBean = new CompareJiraFieldBean();
		compareJiraFieldBean.setFieldName(cusfield.getName());
		String leftValue = getViewHtml(leftIssue, cusfield);
		compareJiraFieldBean.setLeftViewHtml(leftValue);
		String rightValue = getViewHtml(rightIssue, cusfield);
		compareJiraFieldBean.setRightViewHtml(rightValue);
		log.debug("leftValue : " + leftValue);
		log.debug("rightValue : " + rightValue);
		
		// The flag is set only when the two renderings differ as strings, so issues whose groups
		// render identically count as unchanged.
		if (!leftValue.equals(rightValue)) {
			compareJiraFieldBean.setValueChanged(true);
		}
		
		StringDifferenceHelper differenceHelper = new StringDifferenceHelper();
		LinkedList<StringDifferenceHelper.Diff> diffs = differenceHelper.diff_main(leftValue, rightValue);
		differenceHelper.diff_cleanupSemantic(diffs);
		
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		velocityParams.put("diffs", diffs);
		log.debug("VelocityParams :" + velocityParams);
		
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		String html = vm.getEncodedBody("", "/templates/compare/fields/compare-view.vm", null, velocityParams);
		compareJiraFieldBean.setComparedViewHtml(html);
		
		log.debug("Returning html : " + html);
		
		return compareJiraFieldBean;
	}

	@Override
	public String getViewHtml(Issue issue, CustomField cusfield) {

		log.debug("About to build the view html from the custom field "+ cusfield.getName());
		Map<String, Object> velocityParams = ComponentAccessor
				.getVelocityParamFactory().getDefaultVelocityParams();
		Object value = issue.getCustomFieldValue(cusfield);
		
		log.debug("Value of the custom field " +cusfield.getName() + " for the value : " + value);
		
		// Casting before the null check does not throw, because a null reference casts to any
		// type.
		List<Group> groups = (List<Group>)value;
		if (value != null) {
			List<String> grpList = new ArrayList<String>();
			
			if(groups!=null){
				for(Group grp : groups){
					grpList.add(grp.getName());
				}
			}
			// The list's toString gives "[a, b]", which getStringKeys turns into "a,b".
			velocityParams.put("value", getStringKeys(grpList.toString()));
		}
		
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		String html = vm.getEncodedBody("", "/templates/view/fields/simple-field-view.vm", null, velocityParams);
		log.debug("Returning html : " + html);
		return html;
	}
	
	// Drops the surrounding brackets of a list's string form and removes all spaces
	public String getStringKeys(String rawKeys){
		
        // Null or blank input returns the empty string. For example, "[dev team, ops]" gives
        // "devteam,ops", because spaces inside a name are removed along with those after commas.
        if (rawKeys != null && rawKeys.trim().length() > 0)
        {
            return (rawKeys.substring(1,rawKeys.length()-1)).replaceAll(" ", "");
        }
        return "";

    }
	
	
}
