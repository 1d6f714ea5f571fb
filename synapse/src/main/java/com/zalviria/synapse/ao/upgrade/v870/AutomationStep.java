/*
 * Entity in table "automationstep" that binds a TestCaseDetails to an AutomationApp through a
 * required trigger key, inheriting sequence ordering from SequenceEntity.
 */
package com.zalviria.synapse.ao.upgrade.v870;

import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table(value = "automationstep")
public interface AutomationStep extends SequenceEntity {
	
	@NotNull
	TestCaseDetails getTestCaseDetails();
	void setTestCaseDetails(TestCaseDetails testCaseDetails);
	
	@NotNull
	AutomationApp getAutomationApp();
	void setAutomationApp(AutomationApp autApp);

	@NotNull
	String getTriggerKey();
	void setTriggerKey(String triggerKey);
	
}
