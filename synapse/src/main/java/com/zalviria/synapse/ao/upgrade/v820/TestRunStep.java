/*
 * Entity for the testrunstep table: one step of a TestRun with unlimited-length step text,
 * expected and actual results, and a required status. Bugs and attachments reference a step
 * through their optional getTestRunStep, which the two one-to-many getters here follow back.
 * Because those rows must also name a TestRun, each one listed here appears in the run-level lists
 * as well.
 */
package com.zalviria.synapse.ao.upgrade.v820;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("testrunstep")
public interface TestRunStep extends Entity {
    
    @NotNull
    TestRun getTestRun();
    void setTestRun(TestRun testRun);
    
    @NotNull
    @StringLength(StringLength.UNLIMITED)
    String getStep();
    void setStep(String step);
    
    @StringLength(StringLength.UNLIMITED)
    String getExpectedResult();
    void setExpectedResult(String expectedResult);
    
    @StringLength(StringLength.UNLIMITED)
    String getActualResult();
    void setActualResult(String actualResult);
    
    @NotNull
    String getStatus();
    void setStatus(String status);
    
    @OneToMany(reverse="getTestRunStep")
    TestRunBug[] getTestRunStepBugs();
    
    @OneToMany(reverse="getTestRunStep")
    TestRunAttachment[] getTestRunAttachments();
}
