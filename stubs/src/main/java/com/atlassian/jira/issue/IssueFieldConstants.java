/*
 * Field-id strings for only some of the host's system fields; the host's IssueFieldConstants also
 * has others, such as reporter and environment.
 */
package com.atlassian.jira.issue;

/** Stand-in for the host's IssueFieldConstants (the issue-tracker host is served by no registry). */
public class IssueFieldConstants {
    public static final String SUMMARY = "summary";
    public static final String DESCRIPTION = "description";
    public static final String ISSUE_KEY = "issuekey";
    public static final String ISSUE_TYPE = "issuetype";
    public static final String STATUS = "status";
    public static final String PRIORITY = "priority";
    public static final String RESOLUTION = "resolution";
    public static final String ASSIGNEE = "assignee";
    public static final String COMPONENTS = "components";
    public static final String LABELS = "labels";
    public static final String FIX_FOR_VERSIONS = "fixVersions";
    public static final String AFFECTED_VERSIONS = "versions";
    public static final String SECURITY = "security";
}
