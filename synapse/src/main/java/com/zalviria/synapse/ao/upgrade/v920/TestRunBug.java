/*
 * Active Objects entity in table testrunbug linking a required bug ID to a TestRun and,
 * optionally, to one of its TestRunSteps.
 */
package com.zalviria.synapse.ao.upgrade.v920;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("testrunbug")
public interface TestRunBug extends Entity {
  @NotNull
  public TestRun getTestRun();
  public void setTestRun(TestRun testRun);

  public TestRunStep getTestRunStep();
  public void setTestRunStep(TestRunStep testRunStep);
  
  @NotNull
  public Long getBugId();
  public void setBugId(Long bugId);
  
}
