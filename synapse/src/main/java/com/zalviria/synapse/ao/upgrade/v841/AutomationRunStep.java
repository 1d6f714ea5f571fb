/*
 * Declares the automationrunstep entity, which ties one TestRun to one AutomationApp and adds a
 * required trigger key and status, an optional callback URL and last executor, and an execution
 * state.
 */
package com.zalviria.synapse.ao.upgrade.v841;

import net.java.ao.Entity;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("automationrunstep")
public interface AutomationRunStep extends Entity {
    /**
     * These are the ExecutionState values, and READY matches the column default of 0, so a row
     * saved without a state starts as READY.
     */
    public static final Integer READY = 0;
    public static final Integer RUNNING = 1;
    public static final Integer FINISHED = 2;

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
