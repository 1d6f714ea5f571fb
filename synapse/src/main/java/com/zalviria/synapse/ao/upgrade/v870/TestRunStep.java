/*
 * Entity in table "testrunstep" for one executed step of a TestRun. It stores the step text,
 * expected result, data, actual result and a required status. Bugs and attachments scoped to the
 * step are reached through reverse lookups on getTestRunStep.
 */
package com.zalviria.synapse.ao.upgrade.v870;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table(value = "testrunstep")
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
	String getStepData();
	
	void setStepData(String stepData);
	
	@StringLength(StringLength.UNLIMITED)
	String getActualResult();
	
	void setActualResult(String actualResult);
	
	@NotNull
	String getStatus();
	
	void setStatus(String status);
	
	/**
	 * These include only bugs and attachments whose optional step reference is set to this step.
	 */
	@OneToMany(reverse = "getTestRunStep")
	TestRunBug[] getTestRunStepBugs();
	
	@OneToMany(reverse = "getTestRunStep")
	TestRunAttachment[] getTestRunAttachments();
	
}
