/*
 * Writes an issue's description from a string and builds a side-by-side comparison of two issues'
 * descriptions. The comparison renders both descriptions to HTML with the wiki renderer, diffs the
 * rendered HTML, and passes the diff list through the shared Velocity compare template. The
 * changed flag is decided on the raw text instead of the HTML.
 */
package com.zalviria.synapserm.jirafields.processor;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapserm.bean.CompareJiraFieldBean;
import com.zalviria.synapserm.helper.StringDifferenceHelper;

import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;

public class DescriptionValueProcessor implements JiraFieldValueProcessor {

	private static final Logger log = Logger.getLogger(DescriptionValueProcessor.class);


	@Override
	public MutableIssue setJiraFieldValue(String valueToSet, Field field, MutableIssue issueObject) {
		// A null value leaves the description as it was; an empty string is still written and
		// clears it.
		if(valueToSet !=null)
			issueObject.setDescription(valueToSet);
		return issueObject;
	}



	@Override
	public CompareJiraFieldBean getCompareJiraFieldBean(Issue leftIssue,Issue rightIssue, I18nHelper i18n) {

		CompareJiraFieldBean compareJiraFieldBean=new CompareJiraFieldBean();
		// The label comes from the logged-in user's i18n helper, not from the i18n argument, which
		// is only handed to the template.
		compareJiraFieldBean.setFieldName(ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText("issue.field.description"));

		RendererManager rendererManager = ComponentAccessor.getRendererManager();
		// Both sides use the same wiki renderer, whatever renderer the field is configured with,
		// so the two views and the diff share one markup.
		JiraRendererPlugin renderer = rendererManager.getRendererForType("atlassian-wiki-renderer");

		String leftViewHtml =renderer.render(leftIssue.getDescription(), leftIssue.getIssueRenderContext());
		String rightViewHtml =renderer.render(rightIssue.getDescription(), rightIssue.getIssueRenderContext());

		compareJiraFieldBean.setLeftViewHtml(leftViewHtml);
		compareJiraFieldBean.setRightViewHtml(rightViewHtml);

		String leftString = leftIssue.getDescription();
		String rightString = rightIssue.getDescription();

		log.debug("leftString desc : "+ leftString);
		log.debug("rightString desc "+rightString);

		log.debug("leftViewHtml desc : "+ leftViewHtml);
		log.debug("rightViewHtml desc "+rightViewHtml);


		// valueChanged is set when the descriptions differ, including when only one side has a
		// description. Otherwise the bean keeps its default.
		if(!Objects.equals(leftString, rightString)){
			compareJiraFieldBean.setValueChanged(true);
		}


		StringDifferenceHelper differenceHelper = new StringDifferenceHelper();
		// The diff runs over rendered HTML, so markup differences appear in it; null HTML is
		// compared as empty text.
		LinkedList<StringDifferenceHelper.Diff> diffs = differenceHelper.diff_main(
				(leftViewHtml == null)? "":leftViewHtml,
						(rightViewHtml == null)? "":rightViewHtml
				); 


		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		velocityParams.put("diffs", diffs);
		velocityParams.put("i18n", i18n);

		log.debug("VelocityParams :" + velocityParams);

		VelocityManager vm = ComponentAccessor.getVelocityManager();
		// Renders the shared compare template with the diff list and i18n helper; this HTML is the
		// only place the diff reaches the bean.
		String html = vm.getEncodedBody("", COMPARE_VIEW_HTML, null, velocityParams);
		log.debug("Returning html : " + html);


		compareJiraFieldBean.setComparedViewHtml(html);

		return compareJiraFieldBean;
	}


}
