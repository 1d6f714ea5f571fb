// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.issue.fields.screen;

import java.util.List;

/** Stand-in for the host's FieldScreen (the issue-tracker host is served by no registry). */
public interface FieldScreen {
    List<FieldScreenTab> getTabs();
}
