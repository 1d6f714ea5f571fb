/*
 * Sets an issue's type from a type name and compares the types of two issues by name. Setting
 * looks the name up among the issue types of the issue's project. Comparison uses the type names
 * as both the views and the diff input, then renders the cleaned diff with the shared compare
 * template.
 */
package com.zalviria.synapserm.jirafields.processor;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapserm.bean.CompareJiraFieldBean;
import com.zalviria.synapserm.helper.StringDifferenceHelper;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;

public class IssueTypeValueProcessor implements JiraFieldValueProcessor {

	private static final Logger log = Logger.getLogger(IssueTypeValueProcessor.class);
	@Override
	public MutableIssue setJiraFieldValue(String valueToSet, Field field,MutableIssue issueObject) {
		Collection<IssueType> issueTypes  = ComponentAccessor.getIssueTypeSchemeManager().getIssueTypesForProject(issueObject.getProjectObject());
		// Only types in the project's scheme can be chosen. A name with no exact, case-sensitive
		// match leaves the type unchanged, and if several types share the name, the last one
		// iterated wins.
		if(valueToSet !=null){

			for (IssueType type : issueTypes) {
				if(type.getName().equals(valueToSet))
					issueObject.setIssueType(type);
			}

		}
		return issueObject;
	}



	@Override
	public CompareJiraFieldBean getCompareJiraFieldBean(Issue leftIssue,Issue rightIssue,I18nHelper i18n) {
		CompareJiraFieldBean compareJiraFieldBean=new CompareJiraFieldBean();
		compareJiraFieldBean.setFieldName(ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText("issue.field.type"));

		compareJiraFieldBean.setLeftViewHtml(leftIssue.getIssueType().getName());
		compareJiraFieldBean.setRightViewHtml(rightIssue.getIssueType().getName());

		// Types are compared by name, so two distinct types with the same name count as unchanged.
		if(!leftIssue.getIssueType().getName().equals(rightIssue.getIssueType().getName())){
			compareJiraFieldBean.setValueChanged(true);

		}

		StringDifferenceHelper differenceHelper = new StringDifferenceHelper();
		// Both issues must have an issue type, since each name is read directly with no null
		// check.
		LinkedList<StringDifferenceHelper.Diff> diffs = differenceHelper.diff_main( (leftIssue.getIssueType().getName()), rightIssue.getIssueType().getName() ); 
		differenceHelper.diff_cleanupSemantic(diffs);

		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		velocityParams.put("diffs", diffs);
		velocityParams.put("i18n", i18n);

		log.debug("VelocityParams :" + velocityParams);

		VelocityManager vm = ComponentAccessor.getVelocityManager();
		String html = vm.getEncodedBody("", COMPARE_VIEW_HTML, null, velocityParams);

		log.debug("Returning html : " + html);


		compareJiraFieldBean.setComparedViewHtml(html);

		return compareJiraFieldBean;
	}

}
