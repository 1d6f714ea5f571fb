/*
 * Restores a date-time custom field from a change-history entry and renders it for viewing and for
 * side-by-side comparison. setCustomFieldValue hands off to setDateTimePicker, which parses the
 * entry's from-string with the date-time picker style of a formatter created once in the
 * constructor. getViewHtml formats the stored Timestamp back with that same style and renders it
 * through a simple-field Velocity template. getComparedBean calls getViewHtml for both issues,
 * flags a change when the two HTML strings differ, and renders a semantic diff of them through a
 * compare template.
 */
package com.zalviria.synapserm.customfields.processor;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.util.DateFieldFormat;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapserm.bean.CompareJiraFieldBean;
import com.zalviria.synapserm.helper.StringDifferenceHelper;

import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;

public class DateTimeCFValueProcessor implements CustomFieldValueProcessor {

	private static final Logger log = Logger
			.getLogger(DateTimeCFValueProcessor.class);
	private DateTimeFormatterFactory dateTimeFormatterFactory;
	private DateFieldFormat dateFieldFormat;
	/**
	 * Bound to the logged-in user when the processor is constructed, so every parse and format on
	 * this instance follows that user's date-time preferences.
	 */
	private final DateTimeFormatter dateTimeFormater;

	public DateTimeCFValueProcessor(DateTimeFormatterFactory dateTimeFormatterFactory,  DateFieldFormat dateFieldFormat) {
		this.dateTimeFormatterFactory = dateTimeFormatterFactory;
		this.dateFieldFormat=dateFieldFormat;
		dateTimeFormater = dateTimeFormatterFactory.formatter()
				.forLoggedInUser();
	}

	public MutableIssue setDateTimePicker(ChangeItemBean itemBean,
			CustomField cusfield, MutableIssue issueObject) {
		log.debug("setDateTimePicker for the date "+itemBean.getFromString());
		// A null from-string means the field had no earlier value, so the field is cleared instead
		// of parsed.
		if (itemBean.getFromString() != null) {
			// The from string is parsed with the date-time picker format and stored as a Timestamp, the
			// type getViewHtml casts back to.
			Date date=dateTimeFormater.withStyle(DateTimeStyle.DATE_TIME_PICKER).parse(itemBean.getFromString());
			Timestamp timeStampDate = new Timestamp(date.getTime());
			issueObject.setCustomFieldValue(cusfield, timeStampDate);
		} else 
			issueObject.setCustomFieldValue(cusfield, null);
		
		log.debug("Have set the Date Time Picker Value in the issue object successfully!");
		return issueObject;
	}

	public MutableIssue setCustomFieldValue(ChangeItemBean itemBean,
			CustomField cusfield, MutableIssue issueObject) {
		return setDateTimePicker(itemBean, cusfield, issueObject);
	}

	/**
	 * Always false here; the comparison result reaches callers through the valueChanged flag that
	 * getComparedBean sets on the bean.
	 */
	public boolean isFieldChanged(Issue leftIssue, Issue rightIssue) {
		return false;
	}

	public CompareJiraFieldBean getComparedBean(Issue leftIssue,
			Issue rightIssue, CustomField cusfield) {
		CompareJiraFieldBean compareJiraFieldBean=new CompareJiraFieldBean();
		compareJiraFieldBean.setFieldName(cusfield.getName());

		String leftValue = getViewHtml(leftIssue, cusfield);
		compareJiraFieldBean.setLeftViewHtml(leftValue);
		
		String rightValue = getViewHtml(rightIssue, cusfield);
		compareJiraFieldBean.setRightViewHtml(rightValue);
	
		
		log.debug("leftValue : "+leftValue);
		log.debug("rightValue : "+rightValue);
		
		// The flag compares rendered HTML rather than raw timestamps, so it is raised only when
		// the displayed text differs; otherwise it stays at the bean's default.
		if(!leftValue.equals(rightValue))
			compareJiraFieldBean.setValueChanged(true);
		
		StringDifferenceHelper differenceHelper = new StringDifferenceHelper();
		// The diff runs over the rendered HTML strings, and diff_cleanupSemantic regroups the
		// fragments into readable chunks before the list reaches the template as "diffs".
		LinkedList<StringDifferenceHelper.Diff> diffs = differenceHelper.diff_main(leftValue, rightValue);
        differenceHelper.diff_cleanupSemantic(diffs);
		
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		velocityParams.put("diffs", diffs);
		
		log.debug("VelocityParams :" + velocityParams);

		VelocityManager vm = ComponentAccessor.getVelocityManager();
		String html = vm.getEncodedBody("", "/templates/compare/fields/compare-view.vm", null, velocityParams);
		compareJiraFieldBean.setComparedViewHtml(html);
		
		log.debug("Returning html : "+html);
		return compareJiraFieldBean;
	}

	public String getViewHtml(Issue issue, CustomField cusfield) {
		log.debug("About to build the view html from the custom field "+cusfield.getName());
		
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		 Object value = issue.getCustomFieldValue(cusfield);
		 log.debug("Value of the custom field "+cusfield.getName()+" for the value : "+value);
		 // An empty field adds no "value" parameter, so the template receives only the default
		 // parameters.
		 if(value!=null){
			 // The cast relies on the stored value being a Timestamp, as setDateTimePicker writes
			 // it; any other type would throw ClassCastException here.
			 Timestamp dateValue = (Timestamp)value;
			 velocityParams.put("value", dateTimeFormater.withStyle(DateTimeStyle.DATE_TIME_PICKER).format(dateValue));
			 log.debug("VelocityParams :" + velocityParams);
		 }

		VelocityManager vm = ComponentAccessor.getVelocityManager();
		String html = vm.getEncodedBody("", "/templates/view/fields/simple-field-view.vm", null, velocityParams);
		
		log.debug("Returning html : "+html);
		return html;
	}

}
