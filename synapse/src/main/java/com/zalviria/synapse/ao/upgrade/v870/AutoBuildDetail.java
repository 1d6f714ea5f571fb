/*
 * Active Objects entity that links one AutomationApp to one TestCycle. It holds free-text test
 * type, trigger key and callback URL fields, plus an execution state and a status that both start
 * from database defaults.
 */
package com.zalviria.synapse.ao.upgrade.v870;

import net.java.ao.Entity;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;

public interface AutoBuildDetail extends Entity {

	@NotNull
	AutomationApp getAutomationApp();
	void setAutomationApp(AutomationApp app);

	@NotNull
	TestCycle getTestCycle();
	void setTestCycle(TestCycle testCycle);

	String getTestType();
	void setTestType(String testType);

	String getTriggerKey();
	void setTriggerKey(String triggerKey);

	String getCallbackUrl();
	void setCallbackUrl(String url);

	/**
	 * The column is not-null with a default of 0, so rows created without a value begin at 0.
	 */
	@NotNull
	@Default("0")
	Integer getExecutionState();
	void setExecutionState(Integer state);

	/**
	 * New rows get the text "NotStarted" unless a status is set.
	 */
	@NotNull
	@Default("NotStarted")
	String getAutoStatus();
	void setAutoStatus(String status);

}
