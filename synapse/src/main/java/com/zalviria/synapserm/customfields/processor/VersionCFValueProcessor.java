/*
 * Restores a version picker custom field from a change-history entry, and renders the field's
 * versions as a comma-joined list of names so two issues can be compared. setCustomFieldValue
 * passes to setVersionPickerSingleVersion, which scans every version known to the version manager.
 * It keeps those whose name matches the entry's "from" string and that belong to the issue's own
 * project. getViewHtml builds the display string with getStringKeys, and getComparedBean uses it
 * for both issues, flags a change when the HTML differs, and renders a string diff of the two.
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

import org.apache.log4j.Logger;

/**
 * This class is responsible for building the html value of version picker
 * custom fields and setting their value on an issue.
 */
public class VersionCFValueProcessor implements CustomFieldValueProcessor {

	private static final Logger log = Logger
			.getLogger(VersionCFValueProcessor.class);
	
		
	/**
	 * If no version matches, the field is left as it was and the issue is returned unchanged. Each
	 * match is added to one growing list, and the field is set again with that list after every
	 * match.
	 */
	public MutableIssue setVersionPickerSingleVersion(ChangeItemBean itemBean, CustomField cusfield, MutableIssue issueObject) {
		log.debug("About to set the Version picker Single user value in issue Object " + itemBean);
		Collection<Version> versionCollection = null;
		Collection<Version> versionCollectionList = new ArrayList<Version>();
		// Loads versions from all projects, so the loop grows with the total number of versions;
		// the project filter in the loop narrows the result to the issue's project.
		versionCollection = ComponentAccessor.getVersionManager().getAllVersions();
		
		for(Version version : versionCollection) {
			// Names are compared exactly and with case sensitivity. The issue's project id is
			// unboxed and then boxed again, so Long.equals compares the numbers, and a version
			// with the same name in another project is skipped.
			if(version.getName().equals(itemBean.getFromString()) && version.getProjectId().equals(issueObject.getProjectId().longValue())) {
				versionCollectionList.add(version);
				issueObject.setCustomFieldValue(cusfield, versionCollectionList);
			}
		}
		log.debug("Have set the Version picker Single user value in the issue object successfully!");
		return issueObject;
	}
	
	@Override
	public MutableIssue setCustomFieldValue(ChangeItemBean itemBean, CustomField cusfield, MutableIssue issueObject) {
		return setVersionPickerSingleVersion(itemBean, cusfield, issueObject);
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
		// The comparison uses rendered HTML, so only differences in the version names count. The
		// flag is only ever set to true here.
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
		// The full template path is passed with an empty directory and no base URL; the template
		// receives the cleaned diff list as "diffs".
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
		// The stored value must be an ArrayList of Version. Names are collected in list order, so
		// versions "1.0" and "2.0" produce "[1.0, 2.0]", which getStringKeys turns into "1.0,2.0".
		// An empty list yields "[]", which becomes an empty string.
		if(value != null) {
			@SuppressWarnings("unchecked")
			ArrayList<Version> valueMap = (ArrayList<Version>)value;
			List<String> versionNames = new ArrayList<String>();
		      for(Version valueKey : valueMap){
		    	  versionNames.add(valueKey.getName());
		      }
		    velocityParams.put("value", getStringKeys(versionNames.toString()));
		}
		log.debug("VelocityParams :" + velocityParams);
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		String html = vm.getEncodedBody("", "/templates/view/fields/simple-field-view.vm", null, velocityParams);
		log.debug("Returning html : " + html);
		return html;
	}

	/**
	 * Strips the surrounding brackets and then every space, including spaces inside names, so
	 * "[Release 1]" becomes "Release1". A null or whitespace-only input returns an empty string.
	 */
	public String getStringKeys(String rawKeys) {
		if(rawKeys!=null && rawKeys.trim().length()>0) {
			return rawKeys.substring(1, rawKeys.length()-1).replaceAll(" ", "");
		}
		return "";
	}
}
