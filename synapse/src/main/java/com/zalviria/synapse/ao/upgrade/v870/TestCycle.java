/*
 * Entity in table "testcycle" describing a test cycle. It holds a required name, test plan ID and
 * status, optional environment and build, and actual and planned start and end timestamps. Its
 * TestRun and AutoBuildDetail children reference it through getTestCycle.
 */
package com.zalviria.synapse.ao.upgrade.v870;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table(value = "testcycle")
@Preload
public interface TestCycle extends Entity {

	@NotNull
	String getName();

	void setName(String name);
	
	@NotNull
	Long getTpId();
	
	void setTpId(Long tpId);
	
	@NotNull
	String getStatus();

	void setStatus(String status);
	
	String getEnvironment();

	void setEnvironment(String environment);

	String getBuild();

	void setBuild(String build);
	
	Timestamp getStartTime();

	void setStartTime(Timestamp startTime);
	
	Timestamp getEndTime();

	void setEndTime(Timestamp endTime);

	Timestamp getPlannedStartTime();

	void setPlannedStartTime(Timestamp plannedStartTime);
	
	Timestamp getPlannedEndTime();

	void setPlannedEndTime(Timestamp plannedEndTime);

	@OneToMany(reverse = "getTestCycle")
	TestRun[] getTestRuns();
	
	@OneToMany(reverse = "getTestCycle")
	AutoBuildDetail[] getAutoBuildDetail();
	
}
