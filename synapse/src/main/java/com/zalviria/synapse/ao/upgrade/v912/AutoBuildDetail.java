/*
 * Active Objects entity tying a TestCycle to an AutomationApp for one automated build, with test
 * type, trigger key, callback URL and two state fields that carry database defaults.
 */
package com.zalviria.synapse.ao.upgrade.v912;

import net.java.ao.Entity;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;

public interface AutoBuildDetail extends Entity {
	
	@NotNull
	public AutomationApp getAutomationApp();
	public void setAutomationApp(AutomationApp autoApp);
	
	@NotNull
	public TestCycle getTestCycle();
	public void setTestCycle(TestCycle testCycle);
	
	public String getTestType();
	public void setTestType(String testType);
	
	public String getTriggerKey();
	public void setTriggerKey(String triggerKey);
	
	public String getCallbackUrl();
	public void setCallbackUrl(String callbackUrl);
	
	/**
	 * When no value is given, a new row gets execution state 0.
	 */
	@NotNull
	@Default("0")
	public Integer getExecutionState();
	public void setExecutionState(Integer executionState);
	
	/**
	 * When no value is given, the status is the string NotStarted.
	 */
	@NotNull
	@Default("NotStarted")
	public String getAutoStatus();
	public void setAutoStatus(String autoStatus);

}
