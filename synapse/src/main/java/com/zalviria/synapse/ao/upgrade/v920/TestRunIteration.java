/*
 * Active Objects entity grouping part of a TestRun's execution under a name, type, status and
 * optional execution time, with a required integer reference to a test iteration. Its TestRunStep
 * and RunParamValue children point back through getTestRunIteration.
 */
package com.zalviria.synapse.ao.upgrade.v920;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.NotNull;

public interface TestRunIteration extends Entity {
  @NotNull
  public TestRun getTestRun();
  public void setTestRun(TestRun testRun);

  /**
   * UpgradeTask920 writes 0 here for each default iteration it creates.
   */
  @NotNull
  public Integer getTestIterationRefId();
  public void setTestIterationRefId(Integer testIterationRefId);
  
  @NotNull
  public String getName();
  public void setName(String name);
  
  @NotNull
  public Integer getType();
  public void setType(Integer type);

  @NotNull
  public String getStatus();
  public void setStatus(String status);

  public Timestamp getExecutionOn();
  public void setExecutionOn(Timestamp executionOn);
  
  @OneToMany(reverse = "getTestRunIteration")
  public TestRunStep [] getTestRunSteps();

  @OneToMany(reverse = "getTestRunIteration")
  public RunParamValue [] getRunParamValues();
}
