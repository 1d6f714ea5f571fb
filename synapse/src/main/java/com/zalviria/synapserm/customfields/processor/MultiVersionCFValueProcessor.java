/*
 * Rebuilds a multi-version picker custom field on an issue from a change-history item and renders
 * the field as HTML for display and comparison. setCustomFieldValue hands off to
 * setVersionPickerMultipleVersion, which reads version names from the item's raw "from" list and
 * keeps, for each name, a version with that exact name in the issue's project. getViewHtml shows
 * the version names, and getComparedBean compares the two rendered strings, sets the changed flag
 * when they differ and renders a cleaned-up diff through a compare template.
 */
package com.zalviria.synapserm.customfields.processor;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.project.version.Version;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapserm.bean.CompareJiraFieldBean;
import com.zalviria.synapserm.helper.StringDifferenceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class MultiVersionCFValueProcessor implements CustomFieldValueProcessor {

	private final static Logger log = Logger.getLogger(MultiVersionCFValueProcessor.class);

	public MutableIssue setVersionPickerMultipleVersion(ChangeItemBean itemBean, CustomField cusfield, MutableIssue issueObject) {
		log.debug("About to set the Version picker Multiple user value in issue Object " + itemBean);
		Collection<Version> versionCollectionList = new ArrayList<Version>();

		// The raw "from" value is read as a bracketed list of names. For example, "[1.0, 2.0]"
		// gives the tokens "1.0" and "2.0". Each token is trimmed, so spaces inside a name are kept.
		String rawFrom = itemBean.getFrom();
		// The first and last characters are dropped as brackets; a null or blank value yields no
		// tokens, and the field is then set to an empty list.
		StringTokenizer st = new StringTokenizer(rawFrom != null && rawFrom.trim().length() > 0 ? rawFrom.substring(1, rawFrom.length()-1) : "", ",");
		while(st.hasMoreTokens()){
			String versionName = st.nextToken().trim();
			// The name lookup is not limited to a project, so the loop below filters by the
			// issue's project id.
			Collection<Version> versionCollection = ComponentAccessor.getVersionManager().getVersionsByName(versionName);
			// The returned collection is cast to List, which throws ClassCastException if it is
			// any other kind.
			List<Version> versionList = (List<Version>)versionCollection;
			Version matchedVersion = null;
			for (Version version : versionList) {
				// Name and project must both match, and the first such version wins. Example: with
				// "2.0" defined in two projects, only the one whose project id equals the issue's
				// is taken.
				if(version.getName().equals(versionName) && version.getProjectId().equals(issueObject.getProjectId())){
					matchedVersion = version;
					break;
				}
			}
			// The version of that name in the issue's project is added.
			if(matchedVersion != null){
				versionCollectionList.add(matchedVersion);
			}
		}

		// Versions keep the order their names appear in "from"; names with no match in the project
		// are dropped.
		issueObject.setCustomFieldValue(cusfield, versionCollectionList);
		log.debug("Have set the Version picker Multiple user value in the issue object successfully!");
		return issueObject;
	}

	public MutableIssue setCustomFieldValue(ChangeItemBean itemBean, CustomField cusfield, MutableIssue issueObject){
		return setVersionPickerMultipleVersion(itemBean, cusfield, issueObject);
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

		// The flag compares rendered names, so "1.0 beta" and "1.0beta" compare equal once
		// getStringKeys strips spaces.
		if(!leftValue.equals(rightValue)){
			compareJiraFieldBean.setValueChanged(true);
		}

		StringDifferenceHelper differenceHelper = new StringDifferenceHelper();
		LinkedList<StringDifferenceHelper.Diff> diffs = differenceHelper.diff_main(leftValue, rightValue);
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
			// A stored value that is not an ArrayList throws ClassCastException here.
			ArrayList<Version> valueMap = (ArrayList<Version>)value;
			List<String> versionNames = new ArrayList<String>();
			for (Version valueKey : valueMap) {
				versionNames.add(valueKey.getName());
			}
			// Example: versions "1.0" and "2.0 beta" render as "1.0,2.0beta", because
			// getStringKeys drops every space.
			velocityParams.put("value", getStringKeys(versionNames.toString()));

		}
		log.debug("VelocityParams :"+velocityParams);
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		String html = vm.getEncodedBody("", "/templates/view/fields/simple-field-view.vm", null, velocityParams);

		log.debug("Returning html : "+html);
		return html;
	}

	// Strips the surrounding brackets of a list's toString() form and removes all spaces
	public String getStringKeys(String rawKeys){
		// For example "[1.0, 2.0]" gives "1.0,2.0"; null or blank input gives "".
		if(rawKeys != null && rawKeys.trim().length() > 0){
			return rawKeys.substring(1,rawKeys.length()-1).replaceAll(" ", "");
		} else {
			return "";
		}
	}

}
