/*
 * Active Objects entity in table automationrunstep that ties a TestRun to an AutomationApp, with a
 * trigger key, an optional callback URL, an execution state, a status and the last executor.
 */
package com.zalviria.synapse.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("automationrunstep")
public interface AutomationRunStep extends Entity {

    @NotNull TestRun getTestRun();
    void setTestRun(TestRun testRun);

    @NotNull AutomationApp getAutomationApp();
    void setAutomationApp(AutomationApp app);

    @NotNull String getTriggerKey();
    void setTriggerKey(String e);

    String getCallbackUrl();
    void setCallbackUrl(String url);

    /**
     * Execution state defaults to 0, but status is NOT NULL with no default, so it must be given a
     * value before the row is stored.
     */
    @NotNull @Default("0") Integer getExecutionState();
    void setExecutionState(Integer executionState);

    @NotNull String getStatus();
    void setStatus(String executionState);

    /**
     * Marked deprecated; getLastExecutorId holds a numeric user id next to this string.
     */
    @Deprecated
    String getLastExecutedBy();
    @Deprecated
    void setLastExecutedBy(String executedBy);
    
    Long getLastExecutorId();
    void setLastExecutorId(Long userId);
}
