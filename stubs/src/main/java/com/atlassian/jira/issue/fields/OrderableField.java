// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import webwork.action.Action;

/** Stand-in for the host's OrderableField (the issue-tracker host is served by no registry). */
public interface OrderableField extends Field {
    String getViewHtml(FieldLayoutItem fieldLayoutItem, Action action, Issue issue);
}
