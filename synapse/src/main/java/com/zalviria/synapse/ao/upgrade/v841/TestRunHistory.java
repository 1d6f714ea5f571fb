/*
 * Declares the testrunhistory entity, whose rows record activity on a TestRun. Each row has a
 * required activity type, activity text, executor name and execution timestamp.
 */
package com.zalviria.synapse.ao.upgrade.v841;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("testrunhistory")
public interface TestRunHistory extends Entity {

    @NotNull
    TestRun getTestRun();
    void setTestRun(TestRun testRun);

    @NotNull
    String getActivityType();
    void setActivityType(String activityType);

    @NotNull
    String getActivity();
    void setActivity(String activity);

    @NotNull
    String getExecutorName();
    void setExecutorName(String executorName);

    @NotNull
    Timestamp getExecutionTime();
    void setExecutionTime(Timestamp executionTime);
}
