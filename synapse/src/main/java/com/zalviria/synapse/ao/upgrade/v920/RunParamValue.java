/*
 * Active Objects entity holding a parameter name and value for one TestRunStep within one
 * TestRunIteration; both references are required. ParamRef is a required integer that defaults to
 * 0.
 */
package com.zalviria.synapse.ao.upgrade.v920;

import net.java.ao.Entity;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;

public interface RunParamValue extends Entity {
  @NotNull
  public TestRunIteration getTestRunIteration();
  void setTestRunIteration(TestRunIteration testRunIteration);

  @NotNull
  public TestRunStep getTestRunStep();
  void setTestRunStep(TestRunStep testRunStep);

  @NotNull
  public String getParamName();
  void setParamName(String paramName);

  @NotNull
  public String getParamValue();
  void setParamValue(String paramValue);
  
  @NotNull
  @Default("0")
  public Integer getParamRef();
  void setParamRef(Integer paramRef);
  
}
