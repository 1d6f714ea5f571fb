package com.atlassian.jira.issue.attachment;

/** Stand-in for the host's Attachment (the issue-tracker host is served by no registry). */
public interface Attachment {
    String getFilename();
}
