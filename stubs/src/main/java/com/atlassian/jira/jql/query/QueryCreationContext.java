// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.jql.query;

import com.atlassian.jira.user.ApplicationUser;

/** Stand-in for the host's QueryCreationContext (the issue-tracker host is served by no registry): who a search runs for. */
public interface QueryCreationContext {
    /** The searching user, or null for an anonymous search. */
    ApplicationUser getApplicationUser();

    /** Whether issue security is to be ignored. */
    boolean isSecurityOverriden();
}
