package com.zalviria.synapse.manager.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.mail.Email;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.zalviria.synapse.manager.SynapseMailer;

import org.apache.log4j.Logger;

/**
 * Hands each e-mail to the host's mail queue, which sends it in the background. A null e-mail is
 * ignored.
 */
public class DefaultSynapseMailer implements SynapseMailer {

	private static final Logger log = Logger.getLogger(DefaultSynapseMailer.class);

	@Override
	public void sendEmail(Email email) {
		if (email == null) {
			log.debug("No email to send");
			return;
		}
		log.debug("Queueing email : " + email);
		ComponentAccessor.getMailQueue().addItem(new SingleMailQueueItem(email));
	}
}
