// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira;

import java.util.Collection;

/** Stand-in for the host's JiraDataType (the issue-tracker host is served by no registry): the kind of values a JQL function gives. */
public interface JiraDataType {
    /** The names of the value types. */
    Collection<String> asStrings();
}
