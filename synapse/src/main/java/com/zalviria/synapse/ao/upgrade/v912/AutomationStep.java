/*
 * Active Objects entity, stored in table automationstep, that links a TestCaseDetails row to an
 * AutomationApp under a trigger key, ordered by the sequence columns it inherits from
 * SequenceEntity.
 */
package com.zalviria.synapse.ao.upgrade.v912;

import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("automationstep")
public interface AutomationStep extends SequenceEntity {
	
	@NotNull
	public TestCaseDetails getTestCaseDetails();
	public void setTestCaseDetails(TestCaseDetails testCaseDetails);
	
	@NotNull
	public AutomationApp getAutomationApp();
	public void setAutomationApp(AutomationApp autoApp);
	
	@NotNull
	public String getTriggerKey();
	public void setTriggerKey(String triggerKey);

}
