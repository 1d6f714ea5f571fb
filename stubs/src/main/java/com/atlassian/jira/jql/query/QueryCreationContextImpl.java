// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.jql.query;

import com.atlassian.jira.user.ApplicationUser;

/** Stand-in for the host's QueryCreationContextImpl (the issue-tracker host is served by no registry). */
public class QueryCreationContextImpl implements QueryCreationContext {
    private final ApplicationUser user;
    private final boolean securityOverriden;

    public QueryCreationContextImpl(ApplicationUser user) {
        this(user, false);
    }

    public QueryCreationContextImpl(ApplicationUser user, boolean securityOverriden) {
        this.user = user;
        this.securityOverriden = securityOverriden;
    }

    public ApplicationUser getApplicationUser() {
        return user;
    }

    public boolean isSecurityOverriden() {
        return securityOverriden;
    }
}
