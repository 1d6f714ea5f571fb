/*
 * Active Objects entity for one iteration within a TestRun, with a required iteration ref id,
 * name, type and status and an optional execution time; steps and parameter values point back at
 * it. @Implementation sends getTestRunSteps to TestRunIterationImpl for a query sorted by ID.
 */
package com.zalviria.synapse.ao;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.Implementation;
import net.java.ao.OneToMany;
import net.java.ao.schema.NotNull;

@Implementation(TestRunIterationImpl.class)
public interface TestRunIteration extends Entity {
    
    @NotNull TestRun getTestRun();
    void setTestRun(TestRun testRun);

    /**
     * Stored as a plain Integer, not as a reference to a TestIteration entity.
     */
    @NotNull Integer getTestIterationRefId();
    void setTestIterationRefId(Integer ref);

    @NotNull String getName();
    void setName(String name);

    @NotNull Integer getType();
    void setType(Integer type);

    @NotNull String getStatus();
    void setStatus(String status);

    Timestamp getExecutionOn(); 
    void setExecutionOn(Timestamp executionOn);
    
    @OneToMany(reverse = "getTestRunIteration")
    TestRunStep[] getTestRunSteps();

    @OneToMany(reverse = "getTestRunIteration")
    RunParamValue[] getRunParamValues();
}
