/*
 * Active Objects entity, stored in table testcycle and tied to a test plan by the required TpId.
 * @Preload makes Active Objects load every column whenever rows are fetched. TestRun and
 * AutoBuildDetail rows reference a cycle through getTestCycle, and the two arrays at the end read
 * those rows back.
 */
package com.zalviria.synapse.ao.upgrade.v912;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * A Test Cycle groups the test runs of a test plan, with
 *  - build and environment details
 *  - planned and actual times
 *  - status
 */
@Table("testcycle")
@Preload
public interface TestCycle extends Entity {
	
	@NotNull
	public String getName();
	public void setName(String name);
	
	@NotNull
	public Long getTpId();
	public void setTpId(Long tpId);

	@NotNull
	public String getStatus();
	public void setStatus(String statuss);
	
	public String getEnvironment();
	public void setEnvironment(String environment);
	
	public String getBuild();
	public void setBuild(String build);
	
	/**
	 * All four timestamps are nullable, so a cycle may have no planned or actual times.
	 */
	public Timestamp getStartTime();
	public void setStartTime(Timestamp startTime);
	
	public Timestamp getEndTime();
	public void setEndTime(Timestamp startTime);
	
	public Timestamp getPlannedStartTime();
	public void setPlannedStartTime(Timestamp startTime);
	
	public Timestamp getPlannedEndTime();
	public void setPlannedEndTime(Timestamp startTime);
	
	@OneToMany(reverse="getTestCycle")
	public TestRun[] getTestRuns();

	@OneToMany(reverse="getTestCycle")
	public AutoBuildDetail[] getAutoBuildDetail();
	
}
