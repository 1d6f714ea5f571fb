/*
 * Entity in table "testrunhistory" that logs an activity on a TestRun, with its type, text,
 * executor name and time, all required.
 */
package com.zalviria.synapse.ao.upgrade.v870;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table(value = "testrunhistory")
public interface TestRunHistory extends Entity {

	@NotNull
	TestRun getTestRun();
	
	void setTestRun(TestRun testRun);
	
	/**
	 * UpgradeTask870 only considers entries whose type equals "Status".
	 */
	@NotNull
	String getActivityType();
	
	void setActivityType(String activityType);
	
	@NotNull
	String getActivity();
	
	void setActivity(String activity);
	
	@NotNull
	String getExecutorName();
	
	void setExecutorName(String executorName);
	
	/**
	 * Not-null, so the upgrade can call getTime on it without a null check.
	 */
	@NotNull
	Timestamp getExecutionTime();
	
	void setExecutionTime(Timestamp executionTime);
	
}
