/*
 * Declares the testrunstep entity, a step belonging to a required TestRun with a required status
 * and four text columns of unlimited length. Of those columns only the step text is required,
 * while the expected result, step data and actual result may be null. Its getters list the
 * TestRunBug and TestRunAttachment rows whose getTestRunStep points here.
 */
package com.zalviria.synapse.ao.upgrade.v841;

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

    @NotNull @StringLength(StringLength.UNLIMITED)
    String getStep();
    void setStep(String step);

    @StringLength(StringLength.UNLIMITED)
    String getExpectedResult();
    void setExpectedResult(String expectedResult);

    @StringLength(StringLength.UNLIMITED)
    String getStepData();
    void setStepData(String stepData);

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
