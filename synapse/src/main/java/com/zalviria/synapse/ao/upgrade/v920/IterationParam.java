/*
 * Join entity tying a TestIteration to one TestStepParam and the TestParamValue chosen for it; all
 * three references are required.
 */
package com.zalviria.synapse.ao.upgrade.v920;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;

public interface IterationParam extends Entity {
  @NotNull
  public TestIteration getTestIteration();
  void setTestIteration(TestIteration testIteration);

  @NotNull
  public TestStepParam getTestStepParam();
  void setTestStepParam(TestStepParam testStepParam);

  @NotNull
  public TestParamValue getTestParamValue();
  void setTestParamValue(TestParamValue testParamValue);
}
