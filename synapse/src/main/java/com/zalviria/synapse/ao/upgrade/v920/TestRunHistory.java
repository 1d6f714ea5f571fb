/*
 * Active Objects entity in table testrunhistory logging one activity on a TestRun: its type, text,
 * executor name and time, all required.
 */
package com.zalviria.synapse.ao.upgrade.v920;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("testrunhistory")
public interface TestRunHistory extends Entity {
  @NotNull
  public TestRun getTestRun();
  public void setTestRun(TestRun testRun);

  @NotNull
  public String getActivityType();
  public void setActivityType(String activityType);

  @NotNull
  public String getActivity();
  public void setActivity(String activity);

  /**
   * The executor is stored as a name string, not as a numeric ID.
   */
  @NotNull
  public String getExecutorName();
  public void setExecutorName(String executorName);

  @NotNull
  public Timestamp getExecutionTime();
  public void setExecutionTime(Timestamp executionTime);
}
