/*
 * Adds fix versions to an issue from a comma-separated list of names and compares two issues' fix
 * versions. Setting resolves each name through the version manager and keeps only versions of the
 * issue's own project. Comparison turns each collection into its list text without brackets, diffs
 * those strings, and renders the diff with the shared compare template.
 */
package com.zalviria.synapserm.jirafields.processor;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapserm.bean.CompareJiraFieldBean;
import com.zalviria.synapserm.helper.StringDifferenceHelper;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class FixVersionValueProcessor implements JiraFieldValueProcessor{

	private static final Logger log = Logger.getLogger(FixVersionValueProcessor.class);

	@Override
	public MutableIssue setJiraFieldValue(String valueToSet, Field field,MutableIssue issueObject) {
		// Blank input changes nothing. Tokens are not trimmed, so in "1.0, 2.0" the second token
		// is " 2.0" and matches only a version whose name has the leading space.
		if(StringUtils.isNotBlank(valueToSet)){
			Collection<Version> fixVersionCollectionIssue=issueObject.getFixVersions();
			StringTokenizer st = new StringTokenizer(valueToSet, ",");
			while (st.hasMoreTokens()) {
				String token=st.nextToken();
				Collection<Version> versionCollection=ComponentAccessor.getVersionManager().getVersionsByName(token);
				for (Version fixVersion : versionCollection) {
					// The same name can exist in several projects; the project check keeps only
					// the issue's own version, and names must match exactly, including case.
					if(fixVersion.getName().equals(token) && fixVersion.getProjectId().equals(issueObject.getProjectId()))
						fixVersionCollectionIssue.add(fixVersion);
				}
			}
			// Matches are added to the versions the issue already has, so existing fix versions
			// stay and none are removed.
			issueObject.setFixVersions(fixVersionCollectionIssue);
		}
		return issueObject;
	}



	@Override
	public CompareJiraFieldBean getCompareJiraFieldBean(Issue leftIssue,Issue rightIssue, I18nHelper i18n) {
		CompareJiraFieldBean differenceBean=new CompareJiraFieldBean();
		Collection<Version> leftVersions=leftIssue.getFixVersions();
		Collection<Version> rightVersions=rightIssue.getFixVersions();

		String leftString="";
		String rightString="";

		if(leftVersions!=null)
		leftString=getStrippedListString(leftVersions.toString());   //left version names
		if(rightVersions!=null)
		rightString=getStrippedListString(rightVersions.toString());   //right version names

		StringDifferenceHelper differenceHelper = new StringDifferenceHelper();
		LinkedList<StringDifferenceHelper.Diff> versionsDifference = differenceHelper.diff_main(leftString, rightString);
		differenceHelper.diff_cleanupSemantic(versionsDifference);

		// The check is on list text, so the same versions in a different order count as changed.
		if(!leftString.equals(rightString)) 
			differenceBean.setValueChanged(true);

		differenceBean.setFieldName(i18n.getText("synapserm.jira.field.label.fixversion"));

		differenceBean.setLeftViewHtml((getStrippedListString(leftVersions.toString())));
		differenceBean.setRightViewHtml((getStrippedListString(rightVersions.toString())));

		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		velocityParams.put("diffs", versionsDifference);
		velocityParams.put("i18n", i18n);

		log.debug("VelocityParams :" + velocityParams);

		VelocityManager vm = ComponentAccessor.getVelocityManager();


		String html = vm.getEncodedBody("", COMPARE_VIEW_HTML, null, velocityParams);

		log.debug("Returning html : " + html);


		differenceBean.setComparedViewHtml(html);

		return differenceBean;
	}


	/**
	 * 
	 * @param rawKeys : list string in bracketed form, e.g. "[a, b]"
	 * 
	 * @return the list contents without the enclosing brackets
	 */
	public String getStrippedListString(String rawKeys){
		// Drops the first and last characters whatever they are, so "[1.0, 2.0]" becomes "1.0,
		// 2.0" and "[]" becomes empty; blank input yields empty text.
		if(rawKeys!=null && rawKeys.trim().length()>0)
		return rawKeys.substring(1, rawKeys.length() - 1);
		else
			return "";
	}
}
