// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.datetime;

import java.util.Date;

/** Stand-in for the host's DateTimeFormatter (the issue-tracker host is served by no registry): an unchangeable formatter; each with... gives a new one. */
public interface DateTimeFormatter {
    /** This formatter in the logged-in user's time zone and language. */
    DateTimeFormatter forLoggedInUser();

    /** This formatter in the system's time zone. */
    DateTimeFormatter withSystemZone();

    DateTimeFormatter withStyle(DateTimeStyle style);

    String format(Date date);

    /** The date that the text gives in this formatter's style; IllegalArgumentException when it gives none. */
    Date parse(String text) throws IllegalArgumentException;
}
