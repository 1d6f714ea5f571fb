/*
 * Handles the issue status as text. Setting picks the configured status whose name equals the
 * given value and stores its id on the issue. Comparing shows both status names side by side,
 * flags a difference and renders a diff of the names through the compare-view Velocity template.
 * Only the status id is written; nothing here saves the issue.
 */
package com.zalviria.synapserm.jirafields.processor;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapserm.bean.CompareJiraFieldBean;
import com.zalviria.synapserm.helper.StringDifferenceHelper;
import com.zalviria.synapserm.helper.StringDifferenceHelper.Diff;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class StatusValueProcessor implements JiraFieldValueProcessor {
	private static final Logger log = Logger.getLogger(StatusValueProcessor.class);
	@Override
	public MutableIssue setJiraFieldValue(String valueToSet, Field field, MutableIssue issueObject) {
		// Null or blank values change nothing. Names must match exactly, case included, and
		// because the loop keeps going after a match, the last of any same-named statuses is the
		// one stored.
		if(StringUtils.isNotBlank(valueToSet)){
			Collection<Status> statuses = ComponentAccessor.getConstantsManager().getStatuses();
			for(Status statusObj: statuses){
				if(statusObj.getName().equals(valueToSet)){
					issueObject.setStatusId(statusObj.getId());
				}
			}
		}
		return issueObject;
	}

	@Override
	public CompareJiraFieldBean getCompareJiraFieldBean(Issue leftIssue, Issue rightIssue, I18nHelper i18n) {
		CompareJiraFieldBean compareJiraFieldBean = new CompareJiraFieldBean();
		compareJiraFieldBean.setFieldName(ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText("issue.field.status"));
		// Both issues are expected to carry a status, since getStatus is dereferenced on each side
		// without a null check.
		compareJiraFieldBean.setLeftViewHtml(leftIssue.getStatus().getName());
		compareJiraFieldBean.setRightViewHtml(rightIssue.getStatus().getName());
		
		if(!leftIssue.getStatus().getName().equals(rightIssue.getStatus().getName())){
			compareJiraFieldBean.setValueChanged(true);
		}
		
		StringDifferenceHelper differenceHelper = new StringDifferenceHelper();

		// The names are diffed exactly as they appear in the left and right views, so the rendered
		// diff lines up with the two plain texts.
		LinkedList<Diff> diffs = differenceHelper.diff_main(leftIssue.getStatus().getName(), rightIssue.getStatus().getName());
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

}
