/*
 * Registers two recurring jobs with the host's PluginScheduler, the subscription e-mail job and
 * the automation callback job, and removes them again when the bean is destroyed. The constructor
 * builds each job's data map from the services it is given. Spring then calls afterPropertiesSet,
 * which passes each map to scheduleJob under that job's JOB_KEY. The same keys let destroy
 * unschedule both jobs.
 */
package com.zalviria.synapse.service.impl;

import com.atlassian.sal.api.scheduling.PluginScheduler;
import com.zalviria.synapse.automation.AutomationCallbackJob;
import com.zalviria.synapse.email.SubscriptionEmailBuilder;
import com.zalviria.synapse.email.SubscriptionEmailJob;
import com.zalviria.synapse.manager.SynapseMailer;
import com.zalviria.synapse.service.IntegrationServiceFactory;
import com.zalviria.synapse.service.JobRunInfoService;
import com.zalviria.synapse.service.SynapseSubscriptionService;
import com.zalviria.synapse.service.TestCycleService;
import com.zalviria.synapse.service.TestRunService;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Schedules the plug-in's jobs with the host's scheduler at start, each minute: the report
 * subscription e-mails and the collection of CI-server build results.
 */
public class SynapseJobScheduler implements InitializingBean, DisposableBean {

	/**
	 * Repeat interval in milliseconds: 60000 ms is one minute, used as the last scheduleJob
	 * argument for both jobs.
	 */
	private static final long INTERVAL = 60000L;

	private final PluginScheduler pluginScheduler;
	/**
	 * Filled once in the constructor and handed over as job data when the subscription job is
	 * scheduled; the keys are plain strings, so anything reading them must use the same spelling.
	 */
	private final Map<String, Object> subscriptionJobData = new HashMap<String, Object>();
	/**
	 * Job data for the automation callback job, built the same way from the integration, test run
	 * and test cycle services.
	 */
	private final Map<String, Object> automationJobData = new HashMap<String, Object>();

	public SynapseJobScheduler(PluginScheduler pluginScheduler, SynapseSubscriptionService synapseSubscriptionService,
			JobRunInfoService jobRunInfoService, SynapseMailer synapseMailer, SubscriptionEmailBuilder subscriptionEmailBuilder,
			TestRunService testRunService, TestCycleService testCycleService, IntegrationServiceFactory integrationServiceFactory) {
		this.pluginScheduler = pluginScheduler;
		subscriptionJobData.put("synapseSubscriptionService", synapseSubscriptionService);
		subscriptionJobData.put("jobRunInfoService", jobRunInfoService);
		subscriptionJobData.put("subscriptionEmailBuilder", subscriptionEmailBuilder);
		subscriptionJobData.put("synapseMailer", synapseMailer);
		automationJobData.put("integrationServiceFactory", integrationServiceFactory);
		automationJobData.put("testRunService", testRunService);
		automationJobData.put("testCycleService", testCycleService);
	}

	/**
	 * Spring calls this only after construction, so both maps are already filled; new Date() makes
	 * each job first run now and then every INTERVAL.
	 */
	public void afterPropertiesSet() throws Exception {
		pluginScheduler.scheduleJob(SubscriptionEmailJob.JOB_KEY, SubscriptionEmailJob.class, subscriptionJobData, new Date(), INTERVAL);
		pluginScheduler.scheduleJob(AutomationCallbackJob.JOB_KEY, AutomationCallbackJob.class, automationJobData, new Date(), INTERVAL);
	}

	/**
	 * Unschedules by the same keys used in afterPropertiesSet, so neither job keeps firing after
	 * the bean is disposed.
	 */
	public void destroy() throws Exception {
		pluginScheduler.unscheduleJob(SubscriptionEmailJob.JOB_KEY);
		pluginScheduler.unscheduleJob(AutomationCallbackJob.JOB_KEY);
	}
}
