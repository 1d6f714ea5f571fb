/*
 * Active Objects entity for the teststep table: an ordered step with unlimited-length step text,
 * expected result and step data. It carries both a raw tcId and a TestCaseDetails reference, and
 * UpgradeTask840 fills the reference from tcId.
 */
package com.zalviria.synapse.ao.upgrade.v840;

import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("teststep")
public interface TestStep extends SequenceEntity {
    
    public TestCaseDetails getTestCaseDetails();
    public void setTestCaseDetails(TestCaseDetails testCaseDetails);
    
    public Long getTcId();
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
