// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Stand-in for the host's JiraUrlCodec (the issue-tracker host is served by no registry): encodes text for a URL query, in UTF-8. */
public final class JiraUrlCodec {

    private JiraUrlCodec() {
    }

    public static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
