// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.util;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** Stand-in for the host's MessageSetImpl (the issue-tracker host is served by no registry): messages kept in the order added, without repeats. */
public class MessageSetImpl implements MessageSet {
    private final Set<String> errors = new LinkedHashSet<String>();
    private final Set<String> warnings = new LinkedHashSet<String>();

    public void addErrorMessage(String message) {
        errors.add(message);
    }

    public void addWarningMessage(String message) {
        warnings.add(message);
    }

    public Set<String> getErrorMessages() {
        return Collections.unmodifiableSet(errors);
    }

    public Set<String> getWarningMessages() {
        return Collections.unmodifiableSet(warnings);
    }

    public boolean hasAnyErrors() {
        return !errors.isEmpty();
    }

    public boolean hasAnyWarnings() {
        return !warnings.isEmpty();
    }

    public boolean hasAnyMessages() {
        return hasAnyErrors() || hasAnyWarnings();
    }

    public void addMessageSet(MessageSet messageSet) {
        if (messageSet != null) {
            errors.addAll(messageSet.getErrorMessages());
            warnings.addAll(messageSet.getWarningMessages());
        }
    }

    @Override
    public String toString() {
        return "Errors: " + errors + ", Warnings: " + warnings;
    }
}
