package com.zalviria.synapse.service.impl;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.views.util.IssueViewUtil;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.sal.api.scheduling.PluginScheduler;
import com.zalviria.synapse.automation.AutomationCallbackJob;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.core.filter.service.SynapseFilterService;
import com.zalviria.synapse.email.EmailBodyBuilderLookupFactory;
import com.zalviria.synapse.email.SubscriptionEmailBuilder;
import com.zalviria.synapse.email.SubscriptionEmailJob;
import com.zalviria.synapse.manager.SynapseMailer;
import com.zalviria.synapse.report.requirement.ReqBasedReportFactory;
import com.zalviria.synapse.report.testexecution.TestExecutionReportFactory;
import com.zalviria.synapse.service.ConfigService;
import com.zalviria.synapse.service.IntegrationServiceFactory;
import com.zalviria.synapse.service.JobRunInfoService;
import com.zalviria.synapse.service.SynapseSubscriptionService;
import com.zalviria.synapse.service.TestCycleService;
import com.zalviria.synapse.service.TestPlanMemberService;
import com.zalviria.synapse.service.TestRunService;
import com.zalviria.synapse.service.TestSuiteService;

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

	private static final long INTERVAL = 60000L;

	private final PluginScheduler pluginScheduler;
	private final Map<String, Object> subscriptionJobData = new HashMap<String, Object>();
	private final Map<String, Object> automationJobData = new HashMap<String, Object>();

	public SynapseJobScheduler(PluginScheduler pluginScheduler, SynapseSubscriptionService synapseSubscriptionService,
			JobRunInfoService jobRunInfoService, SynapseMailer synapseMailer, SynapseFilterService synapseFilterService,
			TestPlanMemberService testPlanMemberService, TestRunService testRunService, TestCycleService testCycleService,
			TestSuiteService testSuiteService, JiraAuthenticationContext jiraAuthenticationContext,
			ReqBasedReportFactory reqBasedReportFactory, TestExecutionReportFactory teBasedReportFactory,
			DateTimeFormatter dateTimeFormatter, SynapseConfig synapseConfig, I18nHelper i18nHelper, IssueManager issueManager,
			ConfigService configService, IssueViewUtil issueViewUtil, JqlQueryParser jqlQueryParser, SearchService searchService,
			UserManager userManager, IntegrationServiceFactory integrationServiceFactory) {
		this.pluginScheduler = pluginScheduler;
		EmailBodyBuilderLookupFactory lookupFactory = new EmailBodyBuilderLookupFactory();
		lookupFactory.setSynapseFilterService(synapseFilterService);
		lookupFactory.setTestPlanMemberService(testPlanMemberService);
		lookupFactory.setTestRunService(testRunService);
		lookupFactory.setTestCycleService(testCycleService);
		lookupFactory.setTestSuiteService(testSuiteService);
		lookupFactory.setJiraAuthenticationContext(jiraAuthenticationContext);
		lookupFactory.setReqBasedReportFactory(reqBasedReportFactory);
		lookupFactory.setTeBasedReportFactory(teBasedReportFactory);
		lookupFactory.setDateTimeFormatter(dateTimeFormatter);
		lookupFactory.setSynapseConfig(synapseConfig);
		lookupFactory.setI18nHelper(i18nHelper);
		lookupFactory.setIssueManager(issueManager);
		lookupFactory.setConfigService(configService);
		lookupFactory.setIssueViewUtil(issueViewUtil);
		lookupFactory.setJqlQueryParser(jqlQueryParser);
		lookupFactory.setSearchService(searchService);
		lookupFactory.setUserManager(userManager);
		subscriptionJobData.put("synapseSubscriptionService", synapseSubscriptionService);
		subscriptionJobData.put("jobRunInfoService", jobRunInfoService);
		subscriptionJobData.put("subscriptionEmailBuilder", new SubscriptionEmailBuilder(lookupFactory));
		subscriptionJobData.put("synapseMailer", synapseMailer);
		automationJobData.put("integrationServiceFactory", integrationServiceFactory);
		automationJobData.put("testRunService", testRunService);
		automationJobData.put("testCycleService", testCycleService);
	}

	public void afterPropertiesSet() throws Exception {
		pluginScheduler.scheduleJob(SubscriptionEmailJob.JOB_KEY, SubscriptionEmailJob.class, subscriptionJobData, new Date(), INTERVAL);
		pluginScheduler.scheduleJob(AutomationCallbackJob.JOB_KEY, AutomationCallbackJob.class, automationJobData, new Date(), INTERVAL);
	}

	public void destroy() throws Exception {
		pluginScheduler.unscheduleJob(SubscriptionEmailJob.JOB_KEY);
		pluginScheduler.unscheduleJob(AutomationCallbackJob.JOB_KEY);
	}
}
