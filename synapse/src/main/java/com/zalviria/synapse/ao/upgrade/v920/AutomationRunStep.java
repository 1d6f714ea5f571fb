/*
 * Active Objects entity in table automationrunstep recording an automated execution of a TestRun
 * through an AutomationApp. It has a required trigger key and status, and an execution state that
 * defaults to 0.
 */
package com.zalviria.synapse.ao.upgrade.v920;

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
  public void setAutomationApp(AutomationApp automationApp);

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
   * The deprecated String executor and the numeric getLastExecutorId are separate columns; nothing
   * here keeps them in step.
   */
  @Deprecated
  public String getLastExecutedBy();
  @Deprecated
  public void setLastExecutedBy(String lastExecutedBy);

  public Long getLastExecutorId();
  public void setLastExecutorId(Long lastExecutorId);
  
}
