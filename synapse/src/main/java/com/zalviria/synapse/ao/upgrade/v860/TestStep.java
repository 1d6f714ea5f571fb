/*
 * Ordered step definition for a test case, with unbounded step, expected result and data text.
 * Only the step text is required.
 */
package com.zalviria.synapse.ao.upgrade.v860;

import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("teststep")
public interface TestStep extends SequenceEntity {
	
    TestCaseDetails getTestCaseDetails();
    void setTestCaseDetails(TestCaseDetails tc);
	
	@Deprecated
	Long getTcId();
    @Deprecated
    void setTcId(Long tcId);
	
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
    
}
