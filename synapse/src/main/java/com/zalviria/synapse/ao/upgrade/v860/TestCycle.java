package com.zalviria.synapse.ao.upgrade.v860;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * Test cycle entity under a tpId. Name and status are required, while environment, build and the
 * actual and planned start and end timestamps are optional.
 */
@Table("testcycle")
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
	void setPlannedStartTime(Timestamp startTime);

	Timestamp getPlannedEndTime();
	void setPlannedEndTime(Timestamp endTime);
	
	/**
	 * Lists the test runs and automation build details whose getTestCycle reference points at this
	 * cycle.
	 */
	@OneToMany(reverse = "getTestCycle")
	TestRun[] getTestRuns();

    @OneToMany(reverse = "getTestCycle")
    AutoBuildDetail[] getAutoBuildDetail();	
	
}
