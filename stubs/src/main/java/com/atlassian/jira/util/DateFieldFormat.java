// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.util;

import java.util.Date;

/** Stand-in for the host's DateFieldFormat (the issue-tracker host is served by no registry): the date-picker format of date fields. */
public interface DateFieldFormat {
    /** The date in the date-picker format of the logged-in user. */
    String format(Date date);

    /** Parses text in the date-picker format; throws IllegalArgumentException when it does not fit. */
    Date parseDatePicker(String text) throws IllegalArgumentException;
}
