/*
 * Sets and compares an issue's components. setJiraFieldValue splits a comma-separated list of
 * names and adds every component of the issue's project with a matching name to the issue's
 * current components. getCompareJiraFieldBean joins each side's component names, flags a change
 * when the joined strings differ, and diffs them with StringDifferenceHelper. It then renders the
 * shared compare template into the bean.
 */
package com.zalviria.synapserm.jirafields.processor;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapserm.bean.CompareJiraFieldBean;
import com.zalviria.synapserm.helper.StringDifferenceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ComponentsValueProcessor implements JiraFieldValueProcessor {

	private static final Logger log = Logger.getLogger(ComponentsValueProcessor.class);

	@Override
	public MutableIssue setJiraFieldValue(String valueToSet, Field field, MutableIssue issueObject) {
		// A blank or null value returns the issue untouched.
		if (StringUtils.isNotBlank(valueToSet)) {
			// Candidates come only from the issue's own project, and matches are added to the
			// components the issue already has.
			Collection<ProjectComponent> projectComponentCollection = issueObject.getProjectObject().getComponents();
			Collection<ProjectComponent> issueComponentCollection = issueObject.getComponents();

			// Tokens are not trimmed, so "Backend, UI" yields " UI", which matches no component
			// named "UI". Names must also match case-sensitively.
			StringTokenizer st = new StringTokenizer(valueToSet, ",");
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				for (ProjectComponent comp : projectComponentCollection) {
					// Each component whose name equals the token is added, not just the first one
					// found.
					if (comp.getName().equals(token) && comp.getProjectId().equals(issueObject.getProjectId())) {
						issueComponentCollection.add(comp);
					}
				}
			}
			issueObject.setComponent(issueComponentCollection);
		}
		return issueObject;
	}

	@Override
	public CompareJiraFieldBean getCompareJiraFieldBean(Issue leftIssue, Issue rightIssue, I18nHelper i18n) {
		CompareJiraFieldBean compareJiraFieldBean = new CompareJiraFieldBean();
		// The field label comes from the current user's i18n helper, not from the i18n argument.
		compareJiraFieldBean.setFieldName(ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText("issue.field.components"));

		String leftString = getNames(leftIssue.getComponents());
		String rightString = getNames(rightIssue.getComponents());

		log.debug("leftString : " + leftString);
		log.debug("rightString : " + rightString);

		compareJiraFieldBean.setLeftViewHtml(leftString);
		compareJiraFieldBean.setRightViewHtml(rightString);

		// The comparison is order- and case-sensitive, so the same components in another order
		// count as a change.
		if (!leftString.equals(rightString)) {
			compareJiraFieldBean.setValueChanged(true);
		}

		StringDifferenceHelper differenceHelper = new StringDifferenceHelper();
		LinkedList<StringDifferenceHelper.Diff> diffs = differenceHelper.diff_main(leftString, rightString);
		differenceHelper.diff_cleanupSemantic(diffs);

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
	 * Drops the first and last character, so "[API, UI]" becomes "API, UI". Spaces are kept, and
	 * null or blank input gives "".
	 */
	public String getStrippedListString(String rawKeys) {
		if (rawKeys != null && rawKeys.trim().length() > 0)
			return rawKeys.substring(1, rawKeys.length() - 1);
		return "";
	}

	/**
	 * Collects names in iteration order and relies on the list's bracketed toString. For example,
	 * components API and UI give "[API, UI]", which becomes "API, UI", while an empty collection
	 * gives "[]", which becomes "".
	 */
	public String getNames(Collection<ProjectComponent> projComponents) {
		List<String> compNames = new ArrayList<String>();
		for (ProjectComponent comp : projComponents) {
			compNames.add(comp.getName());
		}
		return getStrippedListString(compNames.toString());
	}

}
