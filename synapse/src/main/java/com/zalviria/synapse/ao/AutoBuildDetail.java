/*
 * Active Objects entity that links an AutomationApp to a TestCycle and carries a test type, a
 * trigger key, a callback URL, an executor id, an execution state and a status.
 */
package com.zalviria.synapse.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;

public interface AutoBuildDetail extends Entity { 

    /**
     * Both references are required and each becomes a foreign-key column; AutomationApp and
     * TestCycle read these rows back through getAutoBuildDetail.
     */
    @NotNull AutomationApp getAutomationApp();
    void setAutomationApp(AutomationApp app);
    
    @NotNull TestCycle getTestCycle();
    void setTestCycle(TestCycle testCycle);
    
    String getTestType();
    void setTestType(String e);
    
    String getTriggerKey();
    void setTriggerKey(String e);

    String getCallbackUrl();
    void setCallbackUrl(String url);

    Long getExecutorId();
    void setExecutorId(Long userId);
    
    /**
     * A row created without these values starts with execution state 0 and status NotStarted.
     */
    @NotNull @Default("0") Integer getExecutionState();
    void setExecutionState(Integer executionState);
    
    @NotNull @Default("NotStarted") String getAutoStatus();
    void setAutoStatus(String autoStatus);
    
}
