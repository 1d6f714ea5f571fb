/*
 * Active Objects entity for the testcycle table: a named cycle under a test plan id, with a
 * required status, an optional environment and build, and start and end timestamps. Its runs are
 * not stored here; they are found through the foreign key that each TestRun holds.
 */
package com.zalviria.synapse.ao.upgrade.v820;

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
    Long getTpId();  //Testplan id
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
    
    /**
     * The reverse attribute must name TestRun's getter, so renaming getTestCycle there breaks this
     * relation.
     */
    @OneToMany(reverse="getTestCycle")
    TestRun[] getTestRuns();
    
}
