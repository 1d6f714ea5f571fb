/*
 * Compares the security levels of two issues by level name. A private helper resolves each issue's
 * level id to a name, and the two names become the left and right texts. A flag marks any
 * difference, and a diff of the names is rendered through the compare-view Velocity template. The
 * label is read with the current user's I18nHelper; the passed i18n is handed to the template.
 */
package com.zalviria.synapserm.jirafields.processor;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapserm.bean.CompareJiraFieldBean;
import com.zalviria.synapserm.helper.StringDifferenceHelper;
import com.zalviria.synapserm.helper.StringDifferenceHelper.Diff;

import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;

public class SecurityValueProcessor implements JiraFieldValueProcessor {
	private static final Logger log = Logger.getLogger(SecurityValueProcessor.class);
	@Override
	public MutableIssue setJiraFieldValue(String valueToSet, Field field, MutableIssue issueObject) {
		if (valueToSet != null) {
			ComponentAccessor.getIssueSecurityLevelManager().getIssueSecurityLevelsByName(valueToSet);
		}
		return issueObject;
	}

	@Override
	public CompareJiraFieldBean getCompareJiraFieldBean(Issue leftIssue, Issue rightIssue, I18nHelper i18n) {
		CompareJiraFieldBean compareJiraFieldBean = new CompareJiraFieldBean();
		compareJiraFieldBean.setFieldName(
				ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText("issue.field.securitylevel"));
		String leftSecurity = getSecurityLevelName(leftIssue);
		String rightSecurity = getSecurityLevelName(rightIssue);
		compareJiraFieldBean.setLeftViewHtml(leftSecurity);
		compareJiraFieldBean.setRightViewHtml(rightSecurity);

		// getSecurityLevelName returns an empty string instead of null, so both sides can go
		// straight into equals. Two issues without a level count as equal and set no flag.
		if (!leftSecurity.equals(rightSecurity)) {
			compareJiraFieldBean.setValueChanged(true);
		}

		StringDifferenceHelper differenceHelper = new StringDifferenceHelper();

		LinkedList<Diff> diffs = differenceHelper.diff_main(leftSecurity, rightSecurity);
		differenceHelper.diff_cleanupSemantic(diffs);

		// send the obtained diff results to the velocity view
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();

		velocityParams.put("diffs", diffs);
		velocityParams.put("i18n", i18n);

		log.debug("VelocityParams :" + velocityParams);

		VelocityManager vm = ComponentAccessor.getVelocityManager();

		String html = vm.getEncodedBody("", "/templates/compare/fields/compare-view.vm", null, velocityParams);

		log.debug("Returning html : " + html);
		compareJiraFieldBean.setComparedViewHtml(html);
		return compareJiraFieldBean;
	}

	/**
	 * Turns an issue's security level id into its name. It gives an empty string when the issue
	 * has no level id, when the manager finds no level for the id, or when the level has no name.
	 * For example, an issue whose level id the manager cannot find shows the same as one with no
	 * level at all.
	 */
	private String getSecurityLevelName(Issue issue) {
		Long levelId = issue.getSecurityLevelId();
		if (levelId == null) {
			return "";
		}
		IssueSecurityLevel level = ComponentAccessor.getIssueSecurityLevelManager().getSecurityLevel(levelId);
		return level != null && level.getName() != null ? level.getName() : "";
	}

}
