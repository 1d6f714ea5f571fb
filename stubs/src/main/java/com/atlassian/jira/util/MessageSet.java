// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.util;

import java.util.Set;

/** Stand-in for the host's MessageSet (the issue-tracker host is served by no registry): error and warning messages of a validation. */
public interface MessageSet {
    void addErrorMessage(String message);

    void addWarningMessage(String message);

    Set<String> getErrorMessages();

    Set<String> getWarningMessages();

    boolean hasAnyErrors();

    boolean hasAnyWarnings();

    boolean hasAnyMessages();

    void addMessageSet(MessageSet messageSet);
}
