/*
 * Writes an issue's environment text and compares the environment of two issues. Unlike the
 * description, the plain text is shown and diffed as it is, with nulls turned into empty strings.
 * diff_cleanupSemantic runs on the list before it is rendered through the shared compare template.
 */
package com.zalviria.synapserm.jirafields.processor;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapserm.bean.CompareJiraFieldBean;
import com.zalviria.synapserm.helper.StringDifferenceHelper;

import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;

public class EnvironmentValueProcessor implements JiraFieldValueProcessor {

	private static final Logger log = Logger.getLogger(EnvironmentValueProcessor.class);

	@Override
	public MutableIssue setJiraFieldValue(String valueToSet, Field field, MutableIssue issueObject) {
		// A null value keeps the current environment; any other string, even an empty one,
		// replaces it.
		if(valueToSet !=null)
			issueObject.setEnvironment(valueToSet);
		return issueObject;
	}



	@Override
	public CompareJiraFieldBean getCompareJiraFieldBean(Issue leftIssue,Issue rightIssue, I18nHelper i18n) {

		CompareJiraFieldBean compareJiraFieldBean=new CompareJiraFieldBean();
		compareJiraFieldBean.setFieldName(ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText("issue.field.environment"));

		compareJiraFieldBean.setLeftViewHtml(leftIssue.getEnvironment());
		compareJiraFieldBean.setRightViewHtml(rightIssue.getEnvironment());

		// Objects.equals treats two nulls as equal, while null against empty text counts as a
		// change even though both are diffed as empty.
		if(!Objects.equals(leftIssue.getEnvironment(), rightIssue.getEnvironment())){
			compareJiraFieldBean.setValueChanged(true);

		}

		
		StringDifferenceHelper differenceHelper = new StringDifferenceHelper();
		LinkedList<StringDifferenceHelper.Diff> diffs = differenceHelper.diff_main( (leftIssue.getEnvironment() == null ? "" : leftIssue.getEnvironment()), rightIssue.getEnvironment() == null ? "" : rightIssue.getEnvironment() ); 
		// The cleanup result is not reassigned, so the call works on the list in place before the
		// template sees it.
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
