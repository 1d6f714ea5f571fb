package com.atlassian.jira.util;

/** Stand-in for the host's I18nHelper (the issue-tracker host is served by no registry). */
public interface I18nHelper {
}
