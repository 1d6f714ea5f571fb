/*
 * Active Objects entity for automationrunstep that ties one test run to one automation app under a
 * trigger key. Execution state defaults to 0 and status is required, while the callback URL and
 * last executor are optional.
 */
package com.zalviria.synapse.ao.upgrade.v860;

import net.java.ao.Entity;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("automationrunstep")
public interface AutomationRunStep extends Entity {
	
	@NotNull  
	TestRun getTestRun();
	void setTestRun(TestRun testRun);
	
	@NotNull  
	AutomationApp getAutomationApp();
	void setAutomationApp(AutomationApp automationApp);
	
	@NotNull  
	String getTriggerKey();
	void setTriggerKey(String triggerKey);
	
	String getCallbackUrl();
	void setCallbackUrl(String callbackUrl);
	
	@NotNull
	@Default("0")
	Integer getExecutionState();
	void setExecutionState(Integer executionState);
	
	@NotNull
	String getStatus();
	void setStatus(String status);
	
	String getLastExecutedBy();
    void setLastExecutedBy(String lastExecutedBy);
    
		
}
