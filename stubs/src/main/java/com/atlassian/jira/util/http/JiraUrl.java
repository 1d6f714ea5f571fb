// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.util.http;

import javax.servlet.http.HttpServletRequest;

/** Stand-in for the host's JiraUrl (the issue-tracker host is served by no registry). */
public class JiraUrl {
    private JiraUrl() {
    }

    /** scheme://host[:port]/context of the request; the port is left out when it is the scheme's default. */
    public static String constructBaseUrl(HttpServletRequest request) {
        String scheme = request.getScheme();
        int port = request.getServerPort();
        boolean defaultPort = port <= 0 || ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443);
        String contextPath = request.getContextPath() == null ? "" : request.getContextPath();
        return scheme + "://" + request.getServerName() + (defaultPort ? "" : ":" + port) + contextPath;
    }
}
