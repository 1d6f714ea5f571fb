// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.util.velocity;

import javax.servlet.http.HttpServletRequest;

/** Stand-in for the host's DefaultVelocityRequestContextFactory (the issue-tracker host is served by no registry): the request context of this thread's rendering. */
public class DefaultVelocityRequestContextFactory {
    private static final ThreadLocal<String> BASE_URL = new ThreadLocal<String>();
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<HttpServletRequest>();

    /** Remembers the base URL and request for templates rendered later on this thread. */
    public static void cacheVelocityRequestContext(String baseUrl, HttpServletRequest request) {
        BASE_URL.set(baseUrl);
        REQUEST.set(request);
    }

    /** The cached base URL of this thread, or "" when none was cached. */
    public static String getBaseUrl() {
        String baseUrl = BASE_URL.get();
        return baseUrl == null ? "" : baseUrl;
    }

    /** The cached request of this thread, or null. */
    public static HttpServletRequest getRequest() {
        return REQUEST.get();
    }
}
