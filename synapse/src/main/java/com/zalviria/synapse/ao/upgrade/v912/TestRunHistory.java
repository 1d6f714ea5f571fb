/*
 * Active Objects entity, stored in table testrunhistory, that logs one activity on a TestRun, with
 * its type, text, executor and an indexed execution time.
 */
package com.zalviria.synapse.ao.upgrade.v912;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.schema.Default;
import net.java.ao.schema.Indexed;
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
	 * Still not null, so every insert must supply a name; UpgradeTask912 reads it to fill
	 * ExecutorId.
	 */
	@NotNull
	@Deprecated
	public String getExecutorName();
	@Deprecated
	public void setExecutorName(String name);
	
	/**
	 * -1 is the database default; the upgrade writes a real id only for names that match a user.
	 */
	@NotNull
	@Default("-1")
	public Long getExecutorId();
	public void setExecutorId(Long id);
	
	@NotNull
	@Indexed
	public Timestamp getExecutionTime();
	@Indexed
	public void setExecutionTime(Timestamp updatedOn);
	
}
