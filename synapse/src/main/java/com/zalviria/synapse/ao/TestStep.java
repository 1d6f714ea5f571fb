/*
 * Sequenced entity in table teststep that holds a step's text, expected result and data and is
 * attached to a TestCaseDetails; getTestStepParams lists the TestStepParam rows that point back at
 * it.
 */
package com.zalviria.synapse.ao;

import net.java.ao.OneToMany;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("teststep")
public interface TestStep extends SequenceEntity {

    /**
     * Not annotated NotNull, unlike the required step text.
     */
    TestCaseDetails getTestCaseDetails();
    void setTestCaseDetails(TestCaseDetails testCaseDetails);

    /**
     * Marked deprecated; the TestCaseDetails reference above sits beside this plain id.
     */
    @Deprecated Long getTcId();
    @Deprecated void setTcId(Long id);

    @NotNull @StringLength(-1) String getStep();
    void setStep(String step);

    @StringLength(-1) String getExpectedResult();
    void setExpectedResult(String expectedResult);

    @StringLength(-1) String getStepData();
    void setStepData(String stepData);

    @OneToMany(reverse = "getTestStep")
    TestStepParam[] getTestStepParams();   
}
