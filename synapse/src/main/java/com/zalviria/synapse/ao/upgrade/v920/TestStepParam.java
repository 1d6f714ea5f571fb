/*
 * Active Objects entity binding a TestParam to a TestStep with a required integer ParamRef.
 * IterationParam rows refer back to it through getTestStepParam.
 */
package com.zalviria.synapse.ao.upgrade.v920;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.NotNull;

public interface TestStepParam extends Entity {
  @NotNull
  public TestStep getTestStep();
  public void setTestRunStep(TestStep testStep);
  public void setTestStep(TestStep testStep);

  @NotNull
  public TestParam getTestParam();
  public void setTestParam(TestParam testParam);

  @NotNull
  public Integer getParamRef();
  public void setParamRef(Integer paramRef);
  
  @OneToMany(reverse = "getTestStepParam")
  public IterationParam [] getIterationParams();

}
