/*
 * Contract for per-field-type handlers: one method writes a history value back onto an issue, and
 * the others compare two issues or render one issue's value as html.
 */
package com.zalviria.synapserm.customfields.processor;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.zalviria.synapserm.bean.CompareJiraFieldBean;

public interface CustomFieldValueProcessor {
    /**
     * Classpath Velocity templates: the compare template renders diffs, the date picker uses the
     * simple view and the cascading select uses the complex view.
     */
    public static final String COMPARE_VIEW_HTML = "/templates/compare/fields/compare-view.vm";
    public static final String SIMPLE_VIEW_HTML = "/templates/view/fields/simple-field-view.vm";
    public static final String COMPLEX_VIEW_HTML = "/templates/view/fields/complex-field-view.vm";

    MutableIssue setCustomFieldValue(ChangeItemBean itemBean, CustomField cusfield, MutableIssue issueObject);

    boolean isFieldChanged(Issue leftIssue, Issue rightIssue);

    CompareJiraFieldBean getComparedBean(Issue leftIssue, Issue rightIssue, CustomField cusfield);

    String getViewHtml(Issue issue, CustomField cusfield);
}
