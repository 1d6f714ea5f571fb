/*
 * Active Objects entity linking a required AutomationApp to a required TestCycle, with a test
 * type, trigger key and callback URL. It also holds an execution state defaulting to 0 and a
 * status defaulting to NotStarted.
 */
package com.zalviria.synapse.ao.upgrade.v920;

import net.java.ao.Entity;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;

public interface AutoBuildDetail extends Entity {
  /**
   * Each parent lists these rows through its own getAutoBuildDetail getter.
   */
  @NotNull
  public AutomationApp getAutomationApp();
  public void setAutomationApp(AutomationApp automationApp);
  
  @NotNull
  public TestCycle getTestCycle();
  public void setTestCycle(TestCycle testCycle);

  public String getTestType();
  public void setTestType(String testType);
  
  public String getTriggerKey();
  public void setTriggerKey(String triggerKey);
  
  public String getCallbackUrl();
  public void setCallbackUrl(String callbackUrl);

  @NotNull
  @Default("0")
  public Integer getExecutionState();
  public void setExecutionState(Integer executionState);

  @NotNull
  @Default("NotStarted")
  public String getAutoStatus();
  public void setAutoStatus(String autoStatus);
  
}
