/*
 * Audit row for a test run that records the activity type, activity text, executor name and
 * execution time, all of them required.
 */
package com.zalviria.synapse.ao.upgrade.v860;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("testrunhistory")
public interface TestRunHistory extends Entity {
	
	@NotNull
	TestRun getTestRun();
	void setTestRun(TestRun testRun);
	
	@NotNull
	String getActivityType();
	void setActivityType(String activityType);
	
	@NotNull
	String getActivity();	
	void setActivity(String activity);
	
	@NotNull
	String getExecutorName();
	void setExecutorName(String executorName);
	
	@NotNull
	Timestamp getExecutionTime();
	void setExecutionTime(Timestamp executionTime);

	
	
}
