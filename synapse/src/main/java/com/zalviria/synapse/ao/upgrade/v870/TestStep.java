/*
 * Entity in table "teststep" for one authored step of a test case. It is ordered by the inherited
 * sequence fields and links to TestCaseDetails, with a deprecated direct tcId kept as well.
 */
package com.zalviria.synapse.ao.upgrade.v870;

import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table(value = "teststep")
public interface TestStep extends SequenceEntity {

	TestCaseDetails getTestCaseDetails();
	
	void setTestCaseDetails(TestCaseDetails testCaseDetails);
	
	/**
	 * Still mapped, so the column stays in the schema.
	 */
	@Deprecated
	Long getTcId();

	@Deprecated
	void setTcId(Long tcId);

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

}
