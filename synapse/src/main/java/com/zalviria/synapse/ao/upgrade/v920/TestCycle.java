/*
 * Active Objects entity in table testcycle with a required name, TpId and status, an optional
 * environment and build, and actual and planned start and end timestamps. It parents TestRun and
 * AutoBuildDetail rows through their getTestCycle getters.
 */
package com.zalviria.synapse.ao.upgrade.v920;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * Preload makes Active Objects fetch all columns when it loads a cycle, instead of only the ID.
 */
@Preload
@Table("testcycle")
public interface TestCycle extends Entity {
  @NotNull
  public String getName();
  public void setName(String name);

  @NotNull
  public Long getTpId();
  public void setTpId(Long tpId);

  @NotNull
  public String getStatus();
  public void setStatus(String status);

  public String getEnvironment();
  public void setEnvironment(String environment);

  public String getBuild();
  public void setBuild(String build);

  public Timestamp getStartTime();
  public Timestamp getEndTime();

  public void setStartTime(Timestamp startTime);
  public void setEndTime(Timestamp endTime);
  
  public Timestamp getPlannedStartTime();
  public Timestamp getPlannedEndTime();

  public void setPlannedStartTime(Timestamp plannedStartTime);
  public void setPlannedEndTime(Timestamp plannedEndTime);

  @OneToMany(reverse = "getTestCycle")
  public TestRun [] getTestRuns();

  @OneToMany(reverse = "getTestCycle")
  public AutoBuildDetail [] getAutoBuildDetail();
  
}
