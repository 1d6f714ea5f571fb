// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.issue.comparator;

import com.atlassian.jira.issue.Issue;

import java.util.Comparator;

/** Stand-in for the host's IssueKeyComparator (the issue-tracker host is served by no registry). */
public class IssueKeyComparator implements Comparator<Issue> {
    /** Orders by project key, then by the issue number (KEY-2 before KEY-10); nulls first. */
    @Override
    public int compare(Issue a, Issue b) {
        String k1 = a == null ? null : a.getKey();
        String k2 = b == null ? null : b.getKey();
        if (k1 == null || k2 == null) {
            return k1 == null ? (k2 == null ? 0 : -1) : 1;
        }
        int d1 = k1.lastIndexOf('-');
        int d2 = k2.lastIndexOf('-');
        int c = (d1 < 0 ? k1 : k1.substring(0, d1)).compareTo(d2 < 0 ? k2 : k2.substring(0, d2));
        if (c != 0 || d1 < 0 || d2 < 0) {
            return c != 0 ? c : k1.compareTo(k2);
        }
        try {
            return Long.compare(Long.parseLong(k1.substring(d1 + 1)), Long.parseLong(k2.substring(d2 + 1)));
        } catch (NumberFormatException e) {
            return k1.compareTo(k2);
        }
    }
}
