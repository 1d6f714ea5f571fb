/*
 * Active Objects entity, stored in table automationrunstep, that records an automated execution of
 * a TestRun through an AutomationApp, with a trigger key, an optional callback URL, a numeric
 * execution state that defaults to 0, and a status.
 */
package com.zalviria.synapse.ao.upgrade.v912;

import net.java.ao.Entity;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("automationrunstep")
public interface AutomationRunStep extends Entity {

	@NotNull
	public TestRun getTestRun();
	public void setTestRun(TestRun testRun);

	@NotNull
	public AutomationApp getAutomationApp();
	public void setAutomationApp(AutomationApp autoApp);
	
	@NotNull
	public String getTriggerKey();
	public void setTriggerKey(String triggerKey);
	
	public String getCallbackUrl();
	public void setCallbackUrl(String callbackUrl);
	
	@NotNull
	@Default("0")
	public Integer getExecutionState();
	public void setExecutionState(Integer executionState);

	@NotNull
	public String getStatus();
	public void setStatus(String status);
	
	/**
	 * Executor held as a user name; UpgradeTask912 looks this name up and copies the user's id
	 * into LastExecutorId.
	 */
	@Deprecated
	public String getLastExecutedBy();
	@Deprecated
	public void setLastExecutedBy(String executedBy);
	
	/**
	 * Nullable; it stays empty when the name matched no user during the upgrade.
	 */
	public Long getLastExecutorId();
	public void setLastExecutorId(Long executorId);
}
