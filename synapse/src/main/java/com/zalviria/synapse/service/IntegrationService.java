/*
 * Contract for an external build-server integration. It validates credentials against a URL and
 * checks a build id for an application. It then triggers builds and handles their callbacks, both
 * for a single run step and for a whole cycle. Trigger methods return a String, and callback
 * handling can report an unfinished build through BuildIncompleteException.
 */
package com.zalviria.synapse.service;

import com.zalviria.synapse.bean.AutomationAppOutputBean;
import com.zalviria.synapse.bean.AutomationBuildDetailOutputBean;
import com.zalviria.synapse.bean.AutomationRunStepInputBean;
import com.zalviria.synapse.bean.AutomationRunStepOutputBean;
import com.zalviria.synapse.exception.ApplicationAccessException;
import com.zalviria.synapse.exception.BuildIncompleteException;

public interface IntegrationService {

	boolean validateService(String url, String username, String authToken);

	boolean validateBuild(AutomationAppOutputBean application, String buildId);

	String triggerBuild(AutomationRunStepOutputBean output) throws ApplicationAccessException;
	
	void processCallback(AutomationRunStepInputBean stepInput) throws ApplicationAccessException, BuildIncompleteException;

	String triggerCycleBuild(AutomationBuildDetailOutputBean buildDetail) throws ApplicationAccessException;
	
	void processCycleCallback(AutomationBuildDetailOutputBean buildDetail) throws ApplicationAccessException, BuildIncompleteException;

}
