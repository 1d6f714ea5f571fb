package com.atlassian.jira.config.util;

/** Stand-in for the host's AttachmentPathManager (the issue-tracker host is served by no registry). */
public interface AttachmentPathManager {

	/** The folder the host keeps attachments in. */
	String getAttachmentPath();
}
