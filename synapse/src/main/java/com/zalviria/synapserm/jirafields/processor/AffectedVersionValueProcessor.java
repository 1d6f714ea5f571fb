/*
 * Sets and compares an issue's affected versions. setJiraFieldValue splits a comma-separated list
 * of version names, resolves each name through Jira's version manager and adds the matches from
 * the issue's own project to its current affected versions. getCompareJiraFieldBean turns each
 * side's versions into a comma-joined string, flags a change when the strings differ, and diffs
 * them with StringDifferenceHelper. It then renders the shared compare template into the bean.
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

public class AffectedVersionValueProcessor implements JiraFieldValueProcessor {

	private static final Logger log = Logger.getLogger(AffectedVersionValueProcessor.class);

	@Override
	public MutableIssue setJiraFieldValue(String valueToSet, Field field, MutableIssue issueObject) {
		// A blank or null value returns the issue untouched.
		if (StringUtils.isNotBlank(valueToSet)) {
			// Matches are added to the versions the issue already has, so setting is additive and
			// existing versions are kept.
			Collection<Version> affectedVersionCollectionIssue = issueObject.getAffectedVersions();
			// Tokens are not trimmed, so "1.0, 2.0" yields " 2.0", which fails the exact name
			// check below. Consecutive commas produce no empty tokens.
			StringTokenizer st = new StringTokenizer(valueToSet, ",");
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				Collection<Version> versionCollection = ComponentAccessor.getVersionManager().getVersionsByName(token);
				for (Version affectedVersion : versionCollection) {
					// Requires an exact, case-sensitive name and the issue's project, so a version
					// with the same name in another project is skipped.
					if (affectedVersion.getName().equals(token) && affectedVersion.getProjectId().equals(issueObject.getProjectId())) {
						affectedVersionCollectionIssue.add(affectedVersion);
					}
				}
			}
			issueObject.setAffectedVersions(affectedVersionCollectionIssue);
		}
		return issueObject;
	}

	@Override
	public CompareJiraFieldBean getCompareJiraFieldBean(Issue leftIssue, Issue rightIssue, I18nHelper i18n) {
		CompareJiraFieldBean differenceBean = new CompareJiraFieldBean();

		Collection<Version> leftVersions = leftIssue.getAffectedVersions();
		Collection<Version> rightVersions = rightIssue.getAffectedVersions();

		String leftString = "";
		String rightString = "";

		if (leftVersions != null) {
			leftString = getStringKeys(leftVersions.toString());
		}

		if (rightVersions != null) {
			rightString = getStringKeys(rightVersions.toString());
		}

		StringDifferenceHelper differenceHelper = new StringDifferenceHelper();
		// The diff is cleaned up semantically so the template gets readable chunks rather than
		// scattered single-character edits.
		LinkedList<StringDifferenceHelper.Diff> versionsDifference = differenceHelper.diff_main(leftString, rightString);
		differenceHelper.diff_cleanupSemantic(versionsDifference);

		// The plain string comparison is order-sensitive, so the same versions listed in a
		// different order count as a change.
		if (!leftString.equals(rightString))
			differenceBean.setValueChanged(true);

		differenceBean.setFieldName(i18n.getText("synapserm.jira.field.label.affectedversion"));
		differenceBean.setLeftViewHtml(leftString);
		differenceBean.setRightViewHtml(rightString);

		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		velocityParams.put("diffs", versionsDifference);
		velocityParams.put("i18n", i18n);

		log.debug("VelocityParams :" + velocityParams);
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		String html = vm.getEncodedBody("", "/templates/compare/fields/compare-view.vm", null, velocityParams);
		log.debug("Returning html : " + html);
		differenceBean.setComparedViewHtml(html);

		return differenceBean;
	}

	/**
	 * Drops the first and last character, so "[1.0, 2.0]" becomes "1.0, 2.0". Any input that is
	 * not blank is expected to carry those two bracket characters.
	 */
	public String getStrippedListString(String rawKeys) {
		if (rawKeys != null && rawKeys.trim().length() > 0)
			return rawKeys.substring(1, rawKeys.length() - 1);
		return "";
	}

	/**
	 * Drops the first and last character and removes every space, including spaces inside names.
	 * For example, "[Release 1, 2.0]" becomes "Release1,2.0", and null or blank input gives "".
	 */
	public String getStringKeys(String rawKeys) {
		if (rawKeys != null && rawKeys.trim().length() > 0) {
			return rawKeys.substring(1, rawKeys.length() - 1).replaceAll(" ", "");
		}
		return "";
	}

}
