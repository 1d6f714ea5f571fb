/*
 * Restores a single project picker custom field on an issue from a change-history item and renders
 * the field's project key as HTML for display and comparison. setCustomFieldValue hands off to
 * setProjectPickerSingleProject, which treats the item's display string as a project key.
 * getComparedBean renders both issues through getViewHtml, flags a change when the two HTML
 * strings differ and passes a cleaned-up diff of them to a compare template.
 */
package com.zalviria.synapserm.customfields.processor;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.project.Project;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapserm.bean.CompareJiraFieldBean;
import com.zalviria.synapserm.helper.StringDifferenceHelper;

import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;

public class ProjectCFValueProcessor implements CustomFieldValueProcessor {

	private final static Logger log = Logger.getLogger(ProjectCFValueProcessor.class);

	public MutableIssue setProjectPickerSingleProject(ChangeItemBean itemBean, CustomField cusfield, MutableIssue issueObject) {
		// The looked-up project is set without a null check, so whatever the key lookup returns,
		// including no project, becomes the field value.
		Project proj = ComponentAccessor.getProjectManager().getProjectObjByKey(itemBean.getFromString());
		issueObject.setCustomFieldValue(cusfield, proj);
		log.debug("Have set the Project picker Single Project value in the issue object successfully!");
		return issueObject;
	}

	public MutableIssue setCustomFieldValue(ChangeItemBean itemBean, CustomField cusfield, MutableIssue issueObject){
		return setProjectPickerSingleProject(itemBean, cusfield, issueObject);
	}

	/**
	 * Always false; change detection happens in getComparedBean through the valueChanged flag.
	 */
	public boolean isFieldChanged(Issue leftIssue, Issue rightIssue) {
		return false;
	}

	public CompareJiraFieldBean getComparedBean(Issue leftIssue, Issue rightIssue,CustomField cusfield) {

		CompareJiraFieldBean compareJiraFieldBean = new CompareJiraFieldBean();
		compareJiraFieldBean.setFieldName(cusfield.getName());

		String leftValue = getViewHtml(leftIssue, cusfield);
		compareJiraFieldBean.setLeftViewHtml(leftValue);
		String rightValue = getViewHtml(rightIssue, cusfield);
		compareJiraFieldBean.setRightViewHtml(rightValue);

		log.debug("leftValue : "+leftValue);
		log.debug("rightValue : "+rightValue);

		// Comparison is on the rendered key, so two issues pointing at the same project compare
		// equal.
		if(!leftValue.equals(rightValue)){
			compareJiraFieldBean.setValueChanged(true);
		}

		StringDifferenceHelper differenceHelper = new StringDifferenceHelper();
		LinkedList<StringDifferenceHelper.Diff> diffs = differenceHelper.diff_main(leftValue, rightValue);
		// The cleaned-up diff list is what the compare template receives as "diffs".
		differenceHelper.diff_cleanupSemantic(diffs);

		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		velocityParams.put("diffs", diffs);
		log.debug("VelocityParams :"+velocityParams);
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		String html = vm.getEncodedBody("", "/templates/compare/fields/compare-view.vm", null, velocityParams);

		compareJiraFieldBean.setComparedViewHtml(html);
		log.debug("Returning html : "+html);
		return compareJiraFieldBean;
	}

	public String getViewHtml(Issue issue, CustomField cusfield){

		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();

		Object value = issue.getCustomFieldValue(cusfield);
		log.debug("value for the issue fix :"+value);
		if(value != null){
			// The value is cast to Project, and only its key is shown.
			velocityParams.put("value",((Project)value).getKey());
			log.debug("VelocityParams :"+velocityParams);
		}
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		// With no project set, the template is rendered without a "value" entry.
		String html = vm.getEncodedBody("", "/templates/view/fields/simple-field-view.vm", null, velocityParams);
		log.debug("Returning html : "+html);
		return html;
	}
}
