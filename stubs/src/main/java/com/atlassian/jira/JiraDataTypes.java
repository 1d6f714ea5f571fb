// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira;

import java.util.Collections;

/** Stand-in for the host's JiraDataTypes (the issue-tracker host is served by no registry). */
public final class JiraDataTypes {
    public static final JiraDataType ISSUE = () -> Collections.singleton("com.atlassian.jira.issue.Issue");

    private JiraDataTypes() {
    }
}
