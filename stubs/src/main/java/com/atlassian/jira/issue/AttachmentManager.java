// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.attachment.Attachment;

import java.util.List;

/** Stand-in for the host's AttachmentManager (the issue-tracker host is served by no registry). */
public interface AttachmentManager {
    List<Attachment> getAttachments(Issue issue);
}
