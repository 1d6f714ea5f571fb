// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;

/**
 * Stand-in for the host's CalculatedCFType (the issue-tracker host is served by no registry):
 * a field whose value is computed from the issue, never stored.
 */
public abstract class CalculatedCFType<T, S> extends AbstractCustomFieldType<T, S> {
    /** Nothing is stored for a calculated field. */
    @Override
    public void updateValue(CustomField field, Issue issue, T value) {
    }
}
