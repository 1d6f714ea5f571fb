// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.util;

import java.util.Collection;
import java.util.Map;

/** Stand-in for the host's ErrorCollection (the issue-tracker host is served by no registry): general error messages and errors by field. */
public interface ErrorCollection {
    void addError(String field, String message);

    void addErrorMessage(String message);

    Collection<String> getErrorMessages();

    Map<String, String> getErrors();

    boolean hasAnyErrors();
}
