package com.atlassian.mail.queue;

/** Stand-in for the host's MailQueue (the issue-tracker host is served by no registry): e-mails sent in the background. */
public interface MailQueue {

	void addItem(SingleMailQueueItem item);
}
