/*
 * Active Objects entity in table testrunstep for one step of a TestRun. It holds the step text,
 * expected result, step data and actual result as unlimited-length strings, plus a required
 * status. It parents step-level bugs, attachments and parameter values.
 */
package com.zalviria.synapse.ao.upgrade.v920;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("testrunstep")
public interface TestRunStep extends Entity {
  @NotNull
  public TestRun getTestRun();
  public void setTestRun(TestRun testRun);

  /**
   * Not marked NotNull, so a step can exist without an iteration; UpgradeTask920 sets it for every
   * step of each run it processes.
   */
  public TestRunIteration getTestRunIteration();
  public void setTestRunIteration(TestRunIteration testRunIteration);
  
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

  @StringLength(StringLength.UNLIMITED)
  public String getActualResult();
  public void setActualResult(String actualResult);

  @NotNull
  public String getStatus();
  public void setStatus(String status);
  
  @OneToMany(reverse = "getTestRunStep")
  public TestRunBug [] getTestRunStepBugs();

  @OneToMany(reverse = "getTestRunStep")
  public TestRunAttachment [] getTestRunAttachments();

  @OneToMany(reverse = "getTestRunStep")
  public RunParamValue [] getRunParamValues();
}
