/*
 * Ordered entity that links a test case's details to an automation app under a required trigger
 * key. Its sequence columns come from SequenceEntity.
 */
package com.zalviria.synapse.ao.upgrade.v860;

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
