/*
 * Declares the teststep entity, which inherits the sequence columns from SequenceEntity and holds
 * unlimited-length step, expected result and step data text, of which only the step is required.
 * getTestCaseDetails is the reference that TestCaseDetails.getTestSteps reverses.
 */
package com.zalviria.synapse.ao.upgrade.v841;

import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("teststep")
public interface TestStep extends SequenceEntity {

    @SuppressWarnings("deprecation")
    TestCaseDetails getTestCaseDetails();
    void setTestCaseDetails(TestCaseDetails testCaseDetails);
    
    @Deprecated
    Long getTcId();
    @Deprecated
    void setTcId(Long tcId);

    @NotNull @StringLength(StringLength.UNLIMITED)
    String getStep();
    void setStep(String step);

    @StringLength(StringLength.UNLIMITED)
    String getExpectedResult();
    void setExpectedResult(String expectedResult);

    @StringLength(StringLength.UNLIMITED)
    String getStepData();
    void setStepData(String stepData);
}
