/*
 * Active Objects entity for the automationstep table: an ordered step that ties a TestCaseDetails
 * row to an AutomationApp through a required trigger key.
 */
package com.zalviria.synapse.ao.upgrade.v840;

import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("automationstep")
public interface AutomationStep extends SequenceEntity {

    @NotNull
    public TestCaseDetails getTestCaseDetails();

    public void setTestCaseDetails(TestCaseDetails testCaseDetails);

    @NotNull
    public AutomationApp getAutomationApp();

    public void setAutomationApp(AutomationApp testCaseDetails);

    @NotNull
    public String getTriggerKey();

    public void setTriggerKey(String tiggerKey);

}
