/*
 * Scheduled plugin job that reads its three services from the job data map. For each supported app
 * type it gets that type's integration service and hands it each executing run step and each
 * running cycle build. Errors are contained at two levels: a failure on one step or build is
 * logged and the loop goes on. An InvalidDataException raised outside those per-item handlers
 * skips the rest of that app type. Before each run step is passed to processCallback, toInputBean
 * rebuilds it as an input bean.
 */
package com.zalviria.synapse.automation;

import com.atlassian.sal.api.scheduling.PluginJob;
import com.zalviria.synapse.bean.AutomationAppInputBean;
import com.zalviria.synapse.bean.AutomationBuildDetailOutputBean;
import com.zalviria.synapse.bean.AutomationRunStepInputBean;
import com.zalviria.synapse.bean.AutomationRunStepOutputBean;
import com.zalviria.synapse.constant.PluginConstant;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.enums.AutomationRunStepEnum;
import com.zalviria.synapse.exception.ApplicationAccessException;
import com.zalviria.synapse.exception.BuildIncompleteException;
import com.zalviria.synapse.service.IntegrationService;
import com.zalviria.synapse.service.IntegrationServiceFactory;
import com.zalviria.synapse.service.TestCycleService;
import com.zalviria.synapse.service.TestRunService;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Runs each minute: for each supported CI server type, polls the running automation run steps and
 * cycle builds through the server's callback, which collects the results once a build is done.
 */
public class AutomationCallbackJob implements PluginJob {

	private static final Logger log = Logger.getLogger(AutomationCallbackJob.class);

	public static final String JOB_KEY = "com.zalviria.synapse.automation.AutomationCallbackJob";

	@Override
	public void execute(Map<String, Object> jobDataMap) {
		// The services are looked up by these exact keys, so whoever schedules the job must put
		// all three into the map. A missing entry comes back as null.
		IntegrationServiceFactory integrationServiceFactory = (IntegrationServiceFactory) jobDataMap.get("integrationServiceFactory");
		TestRunService testRunService = (TestRunService) jobDataMap.get("testRunService");
		TestCycleService testCycleService = (TestCycleService) jobDataMap.get("testCycleService");
		for (String appType : PluginConstant.getSupportedAppTypes().keySet()) {
			try {
				IntegrationService integrationService = integrationServiceFactory.getService(appType);
				for (AutomationRunStepOutputBean aRunStep : testRunService.getExecutingAutomationRunSteps(appType)) {
					try {
						integrationService.processCallback(toInputBean(aRunStep));
					} catch (BuildIncompleteException e) {
						// An unfinished build is the usual result of a poll, so it is logged at
						// debug level only. The step is polled again the next time the job runs,
						// as long as it is still listed as executing.
						log.debug("Build of automation run step " + aRunStep.getID() + " is not complete yet");
					} catch (ApplicationAccessException | RuntimeException e) {
						// Only the message goes to the error log and the stack trace is kept for
						// debug, so one failing step does not stop the remaining steps.
						log.error(e.getMessage());
						log.debug(e.getMessage(), e);
					}
				}
				// Cycle builds are polled after all run steps of the same app type, and they go
				// through the same integration service.
				for (AutomationBuildDetailOutputBean buildDetail : testCycleService.getRunningCycleAutomationDetail(appType)) {
					try {
						integrationService.processCycleCallback(buildDetail);
					} catch (BuildIncompleteException e) {
						log.debug("Build of automation build detail " + buildDetail.getID() + " is not complete yet");
					} catch (ApplicationAccessException | RuntimeException e) {
						log.error(e.getMessage());
						log.debug(e.getMessage(), e);
					}
				}
			} catch (InvalidDataException e) {
				// Reached when getting the service or listing the items fails. It drops only this
				// app type, and the outer loop goes on to the next type.
				log.error(e.getMessage());
				log.debug(e.getMessage(), e);
			}
		}
	}

	/**
	 * Copies the app's connection fields, plus the step's id, trigger key, callback URL, status
	 * and last executor, into fresh input beans. Only the execution state is set to a fixed value
	 * rather than copied.
	 */
	private AutomationRunStepInputBean toInputBean(AutomationRunStepOutputBean aRunStep) {
		AutomationAppInputBean appBean = new AutomationAppInputBean();
		appBean.setID(aRunStep.getAutomationAppBean().getID());
		appBean.setAppType(aRunStep.getAutomationAppBean().getAppType());
		appBean.setAppName(aRunStep.getAutomationAppBean().getAppName());
		appBean.setBaseUrl(aRunStep.getAutomationAppBean().getBaseUrl());
		appBean.setUserName(aRunStep.getAutomationAppBean().getUserName());
		appBean.setPassword(aRunStep.getAutomationAppBean().getPassword());
		AutomationRunStepInputBean inputBean = new AutomationRunStepInputBean();
		inputBean.setID(aRunStep.getID());
		inputBean.setTriggerKey(aRunStep.getTriggerKey());
		inputBean.setCallbackUrl(aRunStep.getCallbackUrl());
		// only RUNNING steps are listed
		inputBean.setExecutionState(AutomationRunStepEnum.RUNNING);
		inputBean.setStatus(aRunStep.getStatus());
		inputBean.setLastExecutorId(aRunStep.getLastExecutorId());
		inputBean.setAutomationAppBean(appBean);
		return inputBean;
	}
}
