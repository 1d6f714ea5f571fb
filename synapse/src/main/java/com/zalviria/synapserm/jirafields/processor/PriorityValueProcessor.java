/*
 * Sets an issue's priority from a priority name and compares two issues' priorities. Setting scans
 * every priority known to the constants manager for an exact name match and stores its id.
 * Comparison diffs the two display names and renders the cleaned diff with the shared compare
 * template.
 */
package com.zalviria.synapserm.jirafields.processor;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapserm.bean.CompareJiraFieldBean;
import com.zalviria.synapserm.helper.StringDifferenceHelper;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class PriorityValueProcessor implements JiraFieldValueProcessor  {

	private static final Logger log = Logger.getLogger(PriorityValueProcessor.class);

	@Override
	public MutableIssue setJiraFieldValue(String valueToSet, Field field,MutableIssue issueObject) {
		// Blank input changes nothing. Names match exactly and case-sensitively; with no match the
		// priority is left as it is, and if several priorities share the name, the last one
		// iterated is set.
		if(StringUtils.isNotBlank(valueToSet)){
			Collection<Priority> priorities=ComponentAccessor.getConstantsManager().getPriorities();
			for (Priority priorityObj : priorities) {
				log.debug("priorityObj.getName() : "+priorityObj.getName());
				if(priorityObj.getName().equals(valueToSet)){
					issueObject.setPriorityId(priorityObj.getId());
					log.debug("I am set");
				}
			}
		}
		return issueObject;
	}



	@Override
	public CompareJiraFieldBean getCompareJiraFieldBean(Issue leftIssue,Issue rightIssue, I18nHelper i18n) {

		CompareJiraFieldBean compareJiraFieldBean=new CompareJiraFieldBean();
		// The label uses the logged-in user's i18n helper; the i18n argument is only given to the
		// template.
		compareJiraFieldBean.setFieldName(ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText("issue.field.priority"));

		// The display name is used for both the view and the comparison, so distinct priorities
		// with the same name count as unchanged. A missing priority shows as empty text.
		String leftName = leftIssue.getPriority() == null ? "" : leftIssue.getPriority().getName();
		String rightName = rightIssue.getPriority() == null ? "" : rightIssue.getPriority().getName();
		compareJiraFieldBean.setLeftViewHtml(leftName);
		compareJiraFieldBean.setRightViewHtml(rightName);

		// A missing priority against one named "Major" compares "" with "Major", so the change is
		// flagged.
		if(!leftName.equals(rightName)){
			compareJiraFieldBean.setValueChanged(true);

		}


		StringDifferenceHelper differenceHelper = new StringDifferenceHelper();
		LinkedList<StringDifferenceHelper.Diff> diffs = differenceHelper.diff_main( (leftName), rightName ); 
		// The cleanup call has no result assigned, so it changes the diff list in place before
		// rendering.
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
