/*
 * Declares one operation, which sends a Jira Email object.
 */
package com.zalviria.synapse.manager;

import com.atlassian.jira.mail.Email;

public interface SynapseMailer {
	public void sendEmail(Email email);
}
