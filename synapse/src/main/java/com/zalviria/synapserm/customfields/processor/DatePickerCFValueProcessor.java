/*
 * Restores and renders date picker custom field values. setCustomFieldValue parses the history
 * from-string with the injected DateFieldFormat into a Timestamp, or clears the field when the
 * string is null. getViewHtml formats the stored Timestamp back through the same DateFieldFormat
 * into the simple template. getComparedBean renders both issues, flags a change when the html
 * differs and renders a semantic diff of the two. The constructor needs a non-null formatter
 * factory.
 */
package com.zalviria.synapserm.customfields.processor;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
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

public class DatePickerCFValueProcessor implements CustomFieldValueProcessor {

    private static final Logger log = Logger.getLogger(DatePickerCFValueProcessor.class);
    private DateTimeFormatterFactory dateTimeFormatterFactory;
    private DateFieldFormat dateFieldFormat;
    /**
     * Built once per instance in the constructor for the user logged in at that moment.
     */
    private final DateTimeFormatter dateTimeFormater;

    public DatePickerCFValueProcessor(DateTimeFormatterFactory dateTimeFormatterFactory, DateFieldFormat dateFieldFormat) {
        this.dateTimeFormatterFactory = dateTimeFormatterFactory;
        this.dateFieldFormat = dateFieldFormat;
        // Dereferences the factory immediately, so a null factory throws NullPointerException
        // here.
        this.dateTimeFormater = dateTimeFormatterFactory.formatter().forLoggedInUser();
    }

    public MutableIssue setDatePicker(ChangeItemBean itemBean, CustomField cusfield, MutableIssue issueObject) {

        log.debug("setDatePicker for the date " + itemBean);
        // Only null clears the field; an empty string is not null and is handed to
        // parseDatePicker.
        if (itemBean.getFromString() != null) {
            Date date = dateFieldFormat.parseDatePicker(itemBean.getFromString());
            // Stored as a Timestamp because getViewHtml casts the field value back to Timestamp;
            // storing the plain Date would break that cast.
            Timestamp timeStampDate = new Timestamp(date.getTime());
            issueObject.setCustomFieldValue(cusfield, timeStampDate);
        } else {
            issueObject.setCustomFieldValue(cusfield, null);
        }
        log.debug("Have set the Date Picker Value in the issue object successfully!");

        return issueObject;
    }

    @Override
    public MutableIssue setCustomFieldValue(ChangeItemBean itemBean, CustomField cusfield, MutableIssue issueObject) {
        return setDatePicker(itemBean, cusfield, issueObject);
    }

    @Override
    public boolean isFieldChanged(Issue leftIssue, Issue rightIssue) {
        return false;
    }

    @Override
    public CompareJiraFieldBean getComparedBean(Issue leftIssue, Issue rightIssue, CustomField cusfield) {
        CompareJiraFieldBean compareJiraFieldBean = new CompareJiraFieldBean();
        compareJiraFieldBean.setFieldName(cusfield.getName());

        String leftValue = getViewHtml(leftIssue, cusfield);
        compareJiraFieldBean.setLeftViewHtml(leftValue);

        String rightValue = getViewHtml(rightIssue, cusfield);
        compareJiraFieldBean.setRightViewHtml(rightValue);

        log.debug("leftValue : " + leftValue);
        log.debug("rightValue : " + rightValue);

        // The change flag compares the formatted html, so two times that format to the same text
        // count as unchanged.
        if (!leftValue.equals(rightValue)) {
            compareJiraFieldBean.setValueChanged(true);
        }

        StringDifferenceHelper differenceHelper = new StringDifferenceHelper();
        // The edits between the two html strings are computed and cleaned up before being passed
        // to the compare template as diffs.
        LinkedList<StringDifferenceHelper.Diff> diffs = differenceHelper.diff_main(leftValue, rightValue);
        differenceHelper.diff_cleanupSemantic(diffs);

        Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
        velocityParams.put("diffs", diffs);
        log.debug("VelocityParams :" + velocityParams);

        VelocityManager vm = ComponentAccessor.getVelocityManager();
        String html = vm.getEncodedBody("", COMPARE_VIEW_HTML, null, velocityParams);

        compareJiraFieldBean.setComparedViewHtml(html);
        log.debug("Returning html : " + html);
        return compareJiraFieldBean;
    }

    @Override
    public String getViewHtml(Issue issue, CustomField cusfield) {

        log.debug("About to build the view html from the custom field " + cusfield.getName());
        Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
        Object value = issue.getCustomFieldValue(cusfield);

        // When the field is empty, no "value" entry is set and the template renders from the
        // default parameters alone.
        if (value != null) {
            log.debug("Value of the custom field " + cusfield.getName() + " for the value : " + value);
            // Assumes the field holds a Timestamp, as setDatePicker stores it; any other type
            // throws ClassCastException.
            Timestamp dateValue = (Timestamp) value;
            velocityParams.put("value", dateFieldFormat.format(dateValue));
        }

        log.debug("VelocityParams :" + velocityParams);

        VelocityManager vm = ComponentAccessor.getVelocityManager();
        String html = vm.getEncodedBody("", SIMPLE_VIEW_HTML, null, velocityParams);

        log.debug("Returning html : " + html);
        return html;
    }
}
