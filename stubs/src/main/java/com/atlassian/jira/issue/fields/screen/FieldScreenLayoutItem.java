// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.issue.fields.screen;

import com.atlassian.jira.issue.fields.OrderableField;

/** Stand-in for the host's FieldScreenLayoutItem (the issue-tracker host is served by no registry). */
public interface FieldScreenLayoutItem {
    OrderableField getOrderableField();
}
