// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.util;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.velocity.DefaultVelocityRequestContextFactory;
import com.opensymphony.util.TextUtils;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the host's JiraVelocityUtils (the issue-tracker host is served by no registry): the parameters every template gets. */
public class JiraVelocityUtils {
    private JiraVelocityUtils() {
    }

    /** A new, changeable map with the user's context, texts, text utilities and base URL. */
    public static Map<String, Object> getDefaultVelocityParams(JiraAuthenticationContext authenticationContext) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("authcontext", authenticationContext);
        params.put("i18n", authenticationContext.getI18nHelper());
        params.put("textutils", new TextUtils());
        params.put("baseurl", DefaultVelocityRequestContextFactory.getBaseUrl());
        return params;
    }
}
