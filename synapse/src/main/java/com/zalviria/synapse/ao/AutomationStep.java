/*
 * Active Objects entity in table automationstep that binds a TestCaseDetails to an AutomationApp
 * with a required trigger key; its ordering columns come from SequenceEntity.
 */
package com.zalviria.synapse.ao;

import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("automationstep")
public interface AutomationStep extends SequenceEntity {
    
    /**
     * TestCaseDetails.getAutomationSteps lists rows through this reference.
     */
    @NotNull TestCaseDetails getTestCaseDetails();
    void setTestCaseDetails(TestCaseDetails testCaseDetails);

    @NotNull AutomationApp getAutomationApp();
    void setAutomationApp(AutomationApp app);

    @NotNull String getTriggerKey();
    void setTriggerKey(String e);

}
