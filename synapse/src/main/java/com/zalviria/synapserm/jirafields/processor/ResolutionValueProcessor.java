/*
 * Handles the issue resolution by name. Setting looks among all configured resolutions for one
 * whose name equals the given value and stores its id on the issue. Comparing turns each issue's
 * resolution into a name, flags a difference and renders a diff of the two names through the
 * compare-view Velocity template. The field label uses the current user's I18nHelper, while the
 * passed i18n goes only to the template.
 */
package com.zalviria.synapserm.jirafields.processor;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.resolution.Resolution;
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

public class ResolutionValueProcessor implements JiraFieldValueProcessor {
	private static final Logger log = Logger.getLogger(ResolutionValueProcessor.class);
	@Override
	public MutableIssue setJiraFieldValue(String valueToSet, Field field, MutableIssue issueObject) {
		// Null or blank input leaves the issue untouched. Matching is exact and case-sensitive,
		// and the loop does not stop at a hit, so if two resolutions shared a name the last one
		// iterated would be stored.
		if(StringUtils.isNotBlank(valueToSet)){
			Collection<Resolution> resolutions = ComponentAccessor.getConstantsManager().getResolutions();
			for(Resolution resolutionObj: resolutions){
				if(resolutionObj.getName().equals(valueToSet)){
					issueObject.setResolutionId(resolutionObj.getId());
				}
			}
		}
		return issueObject;
	}

	@Override
	public CompareJiraFieldBean getCompareJiraFieldBean(Issue leftIssue, Issue rightIssue, I18nHelper i18n) {
		CompareJiraFieldBean compareJiraFieldBean = new CompareJiraFieldBean();
		compareJiraFieldBean.setFieldName(ComponentAccessor.getJiraAuthenticationContext().getI18nHelper().getText("issue.field.resolution"));
		
		// A missing resolution is shown as the literal Unresolved. An issue whose resolution is
		// itself named Unresolved therefore compares equal to an unresolved one and sets no flag.
		String leftString = leftIssue.getResolution() != null ? leftIssue.getResolution().getName() : "Unresolved";
		String rightString = rightIssue.getResolution() != null ? rightIssue.getResolution().getName() : "Unresolved";
		
		compareJiraFieldBean.setLeftViewHtml(leftString);
		compareJiraFieldBean.setRightViewHtml(rightString);
		
		
		
		if(!leftString.equals(rightString)){
			compareJiraFieldBean.setValueChanged(true);
		}
		
		StringDifferenceHelper differenceHelper = new StringDifferenceHelper();

		LinkedList<Diff> diffs = differenceHelper.diff_main(leftString, rightString);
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
