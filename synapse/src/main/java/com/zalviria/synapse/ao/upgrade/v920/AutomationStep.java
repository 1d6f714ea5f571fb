/*
 * Active Objects view of the automationstep table in the 920 upgrade package. The NotNull getters
 * make both references and the trigger key required columns.
 */
package com.zalviria.synapse.ao.upgrade.v920;

import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * Each step needs a TestCaseDetails, an AutomationApp and a trigger key.
 */
@Table("automationstep")
public interface AutomationStep extends SequenceEntity {

  @NotNull
  public TestCaseDetails getTestCaseDetails();
  public void setTestCaseDetails(TestCaseDetails testCaseDetails);

  @NotNull
  public AutomationApp getAutomationApp();
  public void setAutomationApp(AutomationApp automationApp);

  @NotNull
  public String getTriggerKey();
  public void setTriggerKey(String triggerKey);

}
