// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.util;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Locale;

/** Stand-in for the host's I18nHelper (the issue-tracker host is served by no registry): texts by key, with {0}, {1}... filled from the values. */
public interface I18nHelper {
    Locale getLocale();

    /** The text of the key, or the key itself when there is none. */
    String getText(String key);

    String getText(String key, String value1);

    String getText(String key, String value1, String value2);

    String getText(String key, String value1, String value2, String value3);

    String getText(String key, String value1, String value2, String value3, String value4);

    /** One value, or several as an array or a List. */
    String getText(String key, Object parameters);

    /** Hands out I18nHelpers for a locale or a user. */
    interface BeanFactory {
        I18nHelper getInstance(Locale locale);

        I18nHelper getInstance(ApplicationUser user);
    }
}
