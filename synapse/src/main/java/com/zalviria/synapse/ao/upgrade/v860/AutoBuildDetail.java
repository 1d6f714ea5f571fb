/*
 * Active Objects entity that links an automation app to a test cycle, with trigger key, callback
 * URL and status columns. No @Table is given, so the table name comes from the interface name.
 */
package com.zalviria.synapse.ao.upgrade.v860;

import net.java.ao.Entity;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;

public interface AutoBuildDetail extends Entity {

	@NotNull
	AutomationApp getAutomationApp();
	void setAutomationApp(AutomationApp automationApp);

	@NotNull
	TestCycle getTestCycle();
	void setTestCycle(TestCycle testCycle);

	String getTestType();
	void setTestType(String testType);

	String getTriggerKey();
	void setTriggerKey(String triggerKey);

	String getCallbackUrl();
	void setCallbackUrl(String callbackUrl);

	@NotNull
	@Default("0")
	Integer getExecutionState();
	void setExecutionState(Integer executionState);

	@NotNull
	@Default("NotStarted")
    String getAutoStatus();
    void setAutoStatus(String autoStatus);
		
}
