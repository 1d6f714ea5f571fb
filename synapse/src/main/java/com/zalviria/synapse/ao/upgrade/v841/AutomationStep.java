/*
 * Active Objects mapping of the automationstep table for this upgrade step. Each row ties one test
 * case and one app together through a trigger key.
 */
package com.zalviria.synapse.ao.upgrade.v841;

import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("automationstep")
public interface AutomationStep extends SequenceEntity {
    @NotNull
    TestCaseDetails getTestCaseDetails();
    void setTestCaseDetails(TestCaseDetails testCaseDetails);

    @NotNull
    AutomationApp getAutomationApp();
    void setAutomationApp(AutomationApp automationApp);

    @NotNull
    String getTriggerKey();
    void setTriggerKey(String triggerKey);
}
