/*
 * Active Objects entity in table testrunhistory that stores one activity entry for a TestRun:
 * activity type, activity text, remarks, executor and time.
 */
package com.zalviria.synapse.ao;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.schema.Default;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("testrunhistory")
public interface TestRunHistory extends Entity {

    @NotNull TestRun getTestRun();
    void setTestRun(TestRun testRun);

    @NotNull String getActivityType();
    void setActivityType(String activityType);

    @NotNull String getActivity();
    void setActivity(String activity);

    String getRemarks();
    void setRemarks(String remarks);

    @NotNull @Deprecated String getExecutorName();
    @Deprecated void setExecutorName(String executorName);

    /**
     * Defaults to -1, so a row created without an executor id reads -1 rather than null.
     */
    @NotNull @Default("-1") Long getExecutorId();
    void setExecutorId(Long executorId);
    
    /**
     * The execution time column is indexed, which helps queries that filter or sort history by
     * time.
     */
    @NotNull @Indexed Timestamp getExecutionTime();
    @Indexed void setExecutionTime(Timestamp date);
    
}
