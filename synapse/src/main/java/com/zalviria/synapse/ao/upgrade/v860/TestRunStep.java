/*
 * Step of a test run that holds the step text, expected result, data and actual result as
 * unbounded text, plus a required status.
 */
package com.zalviria.synapse.ao.upgrade.v860;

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
	@StringLength(-1)
	String getStep();
	void setStep(String step);
	
	@StringLength(-1)
	String getExpectedResult();
	void setExpectedResult(String expectedResult);
	
	@StringLength(-1)
	String getStepData();
	void setStepData(String stepData);
	
	@StringLength(-1)
	String getActualResult();
	void setActualResult(String actualResult);
	
	@NotNull
	String getStatus();
	void setStatus(String status);
	
	/**
	 * The reverse getter is getTestRunStep, so these arrays list the bugs and attachments whose
	 * optional step reference points at this step.
	 */
	@OneToMany(reverse = "getTestRunStep")
	TestRunBug[] getTestRunStepBugs(); 
	
	@OneToMany(reverse = "getTestRunStep")
	TestRunAttachment[] getTestRunAttachments();
	
	
}
