/*
 * SequenceEntity subtype in table teststep holding step text, expected result and step data for a
 * TestCaseDetails parent. Its TestStepParam children point back through getTestStep.
 */
package com.zalviria.synapse.ao.upgrade.v920;

import net.java.ao.OneToMany;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("teststep")
public interface TestStep extends SequenceEntity {
  
  public TestCaseDetails getTestCaseDetails();
  public void setTestCaseDetails(TestCaseDetails testCaseDetails);

  /**
   * The deprecated TcId sits beside the TestCaseDetails reference, and neither is NotNull, so a
   * row may have either one empty.
   */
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

  @OneToMany(reverse = "getTestStep")
  public TestStepParam [] getTestStepParams();
}
