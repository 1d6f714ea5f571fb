package com.zalviria.synapse.automation.bean;

import java.util.HashMap;
import java.util.Map;

/**
 * Results of an automation report, keyed by automation identifier.
 */
public class AutomationResultBean {

	private Map<String, AutomationRunResultBean> automationRunResultMap = new HashMap<String, AutomationRunResultBean>();

	public Map<String, AutomationRunResultBean> getAutomationRunResultMap() {
		return automationRunResultMap;
	}
}
