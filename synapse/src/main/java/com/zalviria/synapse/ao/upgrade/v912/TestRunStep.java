/*
 * Active Objects entity, stored in table testrunstep, that holds one executed step of a TestRun:
 * step text, expected result, step data and actual result, all of unlimited length, plus a
 * required status.
 */
package com.zalviria.synapse.ao.upgrade.v912;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("testrunstep")
public interface TestRunStep extends Entity {

	@NotNull
	public TestRun getTestRun();
	public void setTestRun(TestRun testRun);
	
	@NotNull
	@StringLength(StringLength.UNLIMITED)
	public String getStep();
	public void setStep(String step);
	
	@StringLength(StringLength.UNLIMITED)
	public String getExpectedResult();
	public void setExpectedResult(String expectedResult);
	
	@StringLength(StringLength.UNLIMITED)
	public String getStepData();
	public void setStepData(String stepData);
	
	@StringLength(StringLength.UNLIMITED)
	public String getActualResult();
	public void setActualResult(String actualResult);
	
	@NotNull
	public String getStatus();
	public void setStatus(String status);

	/**
	 * Bugs and attachments may point at a step through getTestRunStep, and these arrays read those
	 * rows; each such row also carries a not-null TestRun.
	 */
	@OneToMany(reverse="getTestRunStep")
	public TestRunBug[] getTestRunStepBugs();
	
	@OneToMany(reverse="getTestRunStep")
	public TestRunAttachment[] getTestRunAttachments();

}
