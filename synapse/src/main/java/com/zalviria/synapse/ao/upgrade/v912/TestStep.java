/*
 * Active Objects entity, stored in table teststep, for one planned step of a test case: step text,
 * expected result and step data, ordered by the inherited sequence columns.
 */
package com.zalviria.synapse.ao.upgrade.v912;

import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("teststep")
public interface TestStep extends SequenceEntity {

	/**
	 * Nullable link that TestCaseDetails.getTestSteps reads back; the deprecated plain TcId column
	 * sits beside it.
	 */
	public TestCaseDetails getTestCaseDetails();
	public void setTestCaseDetails(TestCaseDetails testCaseDetails);
	
	@Deprecated
	public Long getTcId();
	@Deprecated
	public void setTcId(Long tcId);
	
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
}
