// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.jql.util;

import java.util.Date;

/** Stand-in for the host's JqlDateSupport (the issue-tracker host is served by no registry): JQL date values ("2024-05-01", "2024/05/01 10:30", "-2d"). */
public interface JqlDateSupport {
    boolean validate(String dateString);

    /** The date the text stands for, or null when it is not a valid JQL date. */
    Date convertToDate(String dateString);
}
