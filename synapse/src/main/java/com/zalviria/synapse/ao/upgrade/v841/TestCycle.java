/*
 * Declares the testcycle entity, a cycle with a required name, tpId and status, and with optional
 * environment and build strings. It also holds actual and planned start and end timestamps, all
 * nullable. getTestRuns returns the TestRun rows whose getTestCycle points to this cycle.
 */
package com.zalviria.synapse.ao.upgrade.v841;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("testcycle")
public interface TestCycle extends Entity {

    @NotNull
    String getName();
    void setName(String name);

    @NotNull
    Long getTpId();
    void setTpId(Long tpId);

    @NotNull
    String getStatus();
    void setStatus(String status);

    String getEnvironment();
    void setEnvironment(String environment);

    String getBuild();
    void setBuild(String build);

    Timestamp getStartTime();
    void setStartTime(Timestamp startTime);

    Timestamp getEndTime();
    void setEndTime(Timestamp endTime);

    Timestamp getPlannedStartTime();
    void setPlannedStartTime(Timestamp plannedStartTime);

    Timestamp getPlannedEndTime();
    void setPlannedEndTime(Timestamp plannedEndTime);

    @OneToMany(reverse="getTestCycle")
    TestRun[] getTestRuns();
}
