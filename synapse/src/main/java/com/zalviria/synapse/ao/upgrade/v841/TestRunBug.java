/*
 * Declares the testrunbug entity, which links a required bug id to a required TestRun and,
 * optionally, to the TestRunStep whose getTestRunStepBugs lists it.
 */
package com.zalviria.synapse.ao.upgrade.v841;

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
