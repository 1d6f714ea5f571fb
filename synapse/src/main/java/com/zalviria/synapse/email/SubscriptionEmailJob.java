/*
 * Pulls its four collaborators out of the job data map and fetches today's subscriptions. For each
 * active subscription with no run recorded in the current minute, it builds the e-mails, sends
 * them, and records a run as SUCCESS or FAILED. A runtime failure while building or sending one
 * subscription is logged and marks only that subscription as failed, and the loop goes on. An
 * InvalidDataException from the services ends the whole pass.
 */
package com.zalviria.synapse.email;

import com.atlassian.jira.mail.Email;
import com.atlassian.sal.api.scheduling.PluginJob;
import com.zalviria.synapse.bean.JobRunInfoOutputBean;
import com.zalviria.synapse.bean.SubscriptionOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.manager.SynapseMailer;
import com.zalviria.synapse.service.JobRunInfoService;
import com.zalviria.synapse.service.SynapseSubscriptionService;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Runs each minute: sends the e-mail of every active subscription whose cron expression matches
 * this minute, once per minute (the last JobRunInfo of the subscription tells), and records the run.
 */
public class SubscriptionEmailJob implements PluginJob {

	private static final Logger log = Logger.getLogger(SubscriptionEmailJob.class);

	public static final String JOB_KEY = "com.zalviria.synapse.email.SubscriptionEmailJob";

	@Override
	public void execute(Map<String, Object> jobDataMap) {
		// The job data map must carry these four entries under these exact keys; a missing entry
		// gives null and fails at its first use.
		SynapseSubscriptionService subscriptionService = (SynapseSubscriptionService) jobDataMap.get("synapseSubscriptionService");
		JobRunInfoService jobRunInfoService = (JobRunInfoService) jobDataMap.get("jobRunInfoService");
		SubscriptionEmailBuilder emailBuilder = (SubscriptionEmailBuilder) jobDataMap.get("subscriptionEmailBuilder");
		SynapseMailer synapseMailer = (SynapseMailer) jobDataMap.get("synapseMailer");
		try {
			List<SubscriptionOutputBean> subscriptions = subscriptionService.getAllTodaySubscritions();
			if (subscriptions == null) {
				return;
			}
			// One timestamp serves the whole pass, so every run recorded here carries the same
			// time and the minute check compares against the start of the pass.
			Timestamp now = new Timestamp(System.currentTimeMillis());
			for (SubscriptionOutputBean subscription : subscriptions) {
				if (!subscription.isActive()) {
					continue;
				}
				JobRunInfoOutputBean lastRun = jobRunInfoService.getLastRunInfo(subscription.getID());
				// Integer division by 60000 ms gives the minute since the epoch. A last run at
				// 10:05:12 and now at 10:05:48 share a minute, so the subscription is skipped; a
				// last run at 10:04:59 does not share it.
				if (lastRun != null && lastRun.getExecutionTime().getTime() / 60000 == now.getTime() / 60000) {
					continue;
				}
				// Stays SUCCESS even when the builder returns null and nothing is sent.
				String status = "SUCCESS";
				try {
					SubscriptionEmailParam emailParam = new SubscriptionEmailParam();
					emailParam.setSubscription(subscription);
					List<Email> emails = emailBuilder.buildEmails(emailParam);
					if (emails != null) {
						for (Email email : emails) {
							synapseMailer.sendEmail(email);
						}
					}
				} catch (RuntimeException e) {
					// Catching here keeps one broken subscription from stopping the rest; the
					// message is logged at error level and the stack trace only at debug.
					status = "FAILED";
					log.error("Subscription '" + subscription.getName() + "' could not be sent: " + e.getMessage());
					log.debug(e.getMessage(), e);
				}
				// A run is recorded whether sending worked or not, so a failed subscription is not
				// tried again within the same minute.
				jobRunInfoService.addJobRunInfo(subscription.getID(), now, status);
			}
		} catch (InvalidDataException e) {
			// Reached when a service call fails; subscriptions not yet handled in this pass get no
			// run recorded.
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);
		}
	}
}
