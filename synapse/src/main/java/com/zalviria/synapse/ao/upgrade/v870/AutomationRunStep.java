/*
 * Entity in table "automationrunstep" that records one automation trigger for a TestRun against an
 * AutomationApp. It stores a required trigger key and status, an optional callback URL and last
 * executor, and an execution state.
 */
package com.zalviria.synapse.ao.upgrade.v870;

import net.java.ao.Entity;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table(value = "automationrunstep")
public interface AutomationRunStep extends Entity {
	
	@NotNull
	TestRun getTestRun();
	void setTestRun(TestRun testRun);
	
	@NotNull
	AutomationApp getAutomationApp();
	void setAutomationApp(AutomationApp testApp);
	
	@NotNull
	String getTriggerKey();
	void setTriggerKey(String triggerKey);
	
	String getCallbackUrl();
	void setCallbackUrl(String callbackUrl);
	
	/**
	 * Not-null with a default of 0, so inserts may omit it.
	 */
	@Default("0")
	@NotNull
	Integer getExecutionState();
	void setExecutionState(Integer executionState);
	
	@NotNull
	String getStatus();
	void setStatus(String status);
	
	String getLastExecutedBy();
	void setLastExecutedBy(String lastExecutedBy);
	
}
