// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the host's SimpleErrorCollection (the issue-tracker host is served by no registry). */
public class SimpleErrorCollection implements ErrorCollection {
    private final List<String> errorMessages = new ArrayList<String>();
    private final Map<String, String> errors = new LinkedHashMap<String, String>();

    public void addError(String field, String message) {
        errors.put(field, message);
    }

    public void addErrorMessage(String message) {
        errorMessages.add(message);
    }

    public Collection<String> getErrorMessages() {
        return errorMessages;
    }

    public Map<String, String> getErrors() {
        return errors;
    }

    public boolean hasAnyErrors() {
        return !errorMessages.isEmpty() || !errors.isEmpty();
    }

    @Override
    public String toString() {
        return "Errors: " + errors + "\nError Messages: " + errorMessages;
    }
}
