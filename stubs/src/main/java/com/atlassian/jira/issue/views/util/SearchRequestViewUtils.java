// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.issue.views.util;

import com.atlassian.jira.user.ApplicationUser;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Stand-in for the host's SearchRequestViewUtils (the issue-tracker host is served by no registry). */
public class SearchRequestViewUtils {
    private SearchRequestViewUtils() {
    }

    /** The footer line of an exported view: when and for whom it was generated. */
    public static String getGeneratedInfo(ApplicationUser user) {
        String date = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy").format(new Date());
        return user == null ? "Generated at " + date + "." : "Generated at " + date + " by " + user.getDisplayName() + ".";
    }
}
