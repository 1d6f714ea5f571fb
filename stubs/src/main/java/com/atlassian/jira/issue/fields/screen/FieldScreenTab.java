// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.issue.fields.screen;

import java.util.List;

/** Stand-in for the host's FieldScreenTab (the issue-tracker host is served by no registry). */
public interface FieldScreenTab {
    String getName();
    List<FieldScreenLayoutItem> getFieldScreenLayoutItems();
}
