package com.atlassian.jira.issue.fields.screen;

import java.util.List;

/** Stand-in for the host's FieldScreen (the issue-tracker host is served by no registry). */
public interface FieldScreen {
    List<FieldScreenTab> getTabs();
}
