/*
 * Active Objects entity in table testrunstep for one executed step of a TestRun, optionally within
 * a TestRunIteration, with the step text, expected result, data, actual result and a required
 * status. Bugs, attachments and parameter values that reference the step are read back through its
 * arrays.
 */
package com.zalviria.synapse.ao;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("testrunstep")
public interface TestRunStep extends Entity {
	
	@NotNull TestRun getTestRun();
	void setTestRun(TestRun testRun);

    /**
     * Nullable, so a step can exist without an iteration; TestRunIterationImpl selects steps by
     * this column.
     */
    TestRunIteration getTestRunIteration();
    void setTestRunIteration(TestRunIteration testRunIteration);

    /**
     * Of the unbounded text columns, only the step text is required.
     */
    @NotNull @StringLength(-1) String getStep();
	void setStep(String step);
	
	@StringLength(-1) String getExpectedResult();
	void setExpectedResult(String expectedResult);
	
    @StringLength(-1) String getStepData();
    void setStepData(String stepData);

    @StringLength(-1) String getActualResult();
	void setActualResult(String actualResult);
	
	@NotNull String getStatus();
	void setStatus(String status);
	
	@OneToMany(reverse = "getTestRunStep")
	TestRunBug[] getTestRunStepBugs();

	@OneToMany(reverse = "getTestRunStep")
	TestRunAttachment[] getTestRunAttachments();

    @OneToMany(reverse = "getTestRunStep")
    RunParamValue[] getRunParamValues();
}
