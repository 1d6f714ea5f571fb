/*
 * Replaces an issue's labels from a comma-separated string and compares two issues' labels.
 * Setting builds a set of label names and hands it to the label manager for the logged-in user,
 * keyed by the issue id. Comparison strips the brackets from each label collection's text form,
 * diffs the two strings, and renders the cleaned diff with the shared compare template.
 */
package com.zalviria.synapserm.jirafields.processor;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.label.LabelManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapserm.bean.CompareJiraFieldBean;
import com.zalviria.synapserm.helper.StringDifferenceHelper;
import com.google.common.collect.Sets;

import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class LabelsValueProcessor implements JiraFieldValueProcessor {

	private static final Logger log = Logger.getLogger(LabelsValueProcessor.class);

	@Override
	public MutableIssue setJiraFieldValue(String valueToSet, Field field,
			MutableIssue issueObject) {

		log.debug("Jira Label field to set : "+valueToSet );

		ApplicationUser user=ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
		// Blank input leaves the labels as they are. Anything else replaces the full label set, so
		// "a, b,,a" stores exactly a and b.
		if(StringUtils.isNotBlank(valueToSet)){
			LabelManager labelManager=ComponentAccessor.getComponent(LabelManager.class);
			// A set drops duplicate tokens. Tokens are split on commas and trimmed; blank tokens are skipped.
			Set<String> labelstoSet = Sets.newHashSet();
			StringTokenizer st = new StringTokenizer(valueToSet, ",");
			while (st.hasMoreTokens()) {
				String label = st.nextToken().trim();
				if (!label.isEmpty()) {
					labelstoSet.add(label);
				}
			}
			// The write goes through the label manager by issue id, not through issueObject. The
			// returned issue is the one passed in and is not modified by this call, and the issue
			// must already have an id.
			labelManager.setLabels(user,issueObject.getId(),labelstoSet,false,false);
		}
		return issueObject;
	}
	@Override
	public CompareJiraFieldBean getCompareJiraFieldBean(Issue leftIssue,
			Issue rightIssue, I18nHelper i18n) {

		CompareJiraFieldBean compareJiraFieldBean=new CompareJiraFieldBean();
		compareJiraFieldBean.setFieldName(ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText("issue.field.labels"));

		String leftString=getStrippedListString(leftIssue.getLabels().toString());   //left labels
		String rightString=getStrippedListString(rightIssue.getLabels().toString());   //right labels

		compareJiraFieldBean.setLeftViewHtml(leftString);
		compareJiraFieldBean.setRightViewHtml(rightString);

		// Equality is on the joined text, so the same labels in another order count as changed.
		if(!leftString.equals(rightString)){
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
		String html = vm.getEncodedBody("", COMPARE_VIEW_HTML, null, velocityParams);

		log.debug("Returning html : " + html);


		compareJiraFieldBean.setComparedViewHtml(html);
		
		return compareJiraFieldBean;

	}
	public String getStrippedListString(String rawKeys){
		// Cuts off the first and last characters, turning "[a, b]" into "a, b" and "[]" into empty
		// text; blank input returns empty text.
		if(rawKeys!=null && rawKeys.trim().length()>0)
			return rawKeys.substring(1, rawKeys.length() - 1);
		else
			return "";
	}
}
