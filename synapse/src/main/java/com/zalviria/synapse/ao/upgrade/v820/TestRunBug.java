/*
 * Entity for the testrunbug table linking a required bug id to a required TestRun and, optionally,
 * to one TestRunStep of that run.
 */
package com.zalviria.synapse.ao.upgrade.v820;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("testrunbug")
public interface TestRunBug extends Entity {
    
    @NotNull
    TestRun getTestRun();
    void setTestRun(TestRun testRun);
    
    TestRunStep getTestRunStep();
    void setTestRunStep(TestRunStep testRunStep);
    
    @NotNull
    Long getBugId();
    void setBugId(Long bugId);
}
