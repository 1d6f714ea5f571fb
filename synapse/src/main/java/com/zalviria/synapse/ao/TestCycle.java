/*
 * Active Objects entity in table testcycle, tied to the plan id in tpId, with a name, a status, an
 * environment, a build, and actual and planned start and end times. @Preload makes Active Objects
 * load all its columns eagerly when rows are fetched. TestRun and AutoBuildDetail rows hold a
 * reference to a cycle, and the two arrays read them back.
 */
package com.zalviria.synapse.ao;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("testcycle")
@Preload
public interface TestCycle extends Entity {
    
    @NotNull String getName();
    void setName(String name);

    @NotNull Long getTpId();
    void setTpId(Long planId);

    @NotNull String getStatus();
    void setStatus(String status);

    String getEnvironment();
    void setEnvironment(String environment);

    String getBuild();
    void setBuild(String build);

    /**
     * All four timestamps are nullable, so any of them may be absent.
     */
    Timestamp getStartTime();
    void setStartTime(Timestamp time);
    
    Timestamp getEndTime();
    void setEndTime(Timestamp time);

    Timestamp getPlannedStartTime();
    void setPlannedStartTime(Timestamp plannedStartTime);
    
    Timestamp getPlannedEndTime();
    void setPlannedEndTime(Timestamp plannedEndTime);
    
    @OneToMany(reverse = "getTestCycle")
    TestRun[] getTestRuns();

    @OneToMany(reverse = "getTestCycle")
    AutoBuildDetail[] getAutoBuildDetail();
}
