/*
 * Entity in table "testrun" for one execution of a test case in a TestCycle, ordered through the
 * inherited sequence fields. Besides the summary, status, effort and comment fields, it holds
 * executedBy and executionOn, which UpgradeTask870 fills in from the newest "Status" history
 * entry. Its history, step, bug, attachment and automation-run children all point back through
 * getTestRun.
 */
package com.zalviria.synapse.ao.upgrade.v870;

import java.sql.Timestamp;

import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table(value = "testrun")
@Preload
public interface TestRun extends SequenceEntity {

	@NotNull
	Long getTcId();

	void setTcId(Long tcId);
	
	@NotNull
	TestCycle getTestCycle();
	
	void setTestCycle(TestCycle testCycle);
	
	@NotNull
	String getSummary();
	
	void setSummary(String summary);
	
	/**
	 * Description and comment use unlimited-length columns because they hold free text of
	 * arbitrary size.
	 */
	@StringLength(StringLength.UNLIMITED)
	String getDescription();
	
	void setDescription(String description);
	
	@NotNull
	String getStatus();
	
	void setStatus(String status);
	
	Long getEstimate();
	
	void setEstimate(Long estimate);
	
	Long getEffort();
	
	void setEffort(Long effort);
	
	String getTesterName();
	
	void setTesterName(String testerName);
	
	@StringLength(StringLength.UNLIMITED)
	String getComment();
	
	void setComment(String comment);
	
	String getChangeInfo();
	
	void setChangeInfo(String changeInfo);
	
	/**
	 * Not-null with a default of 0, so existing and new rows always have a type.
	 */
	@NotNull
	@Default("0")
	Integer getType();
	
	void setType(Integer type);
	
	/**
	 * Left null by the upgrade when a run has no "Status" history entry.
	 */
	String getExecutedBy();
	
	void setExecutedBy(String executedBy);
	
	Timestamp getExecutionOn();
	
	void setExecutionOn(Timestamp executionOn);
	
	@OneToMany(reverse = "getTestRun")
	TestRunStep[] getTestRunSteps();
	
	/**
	 * UpgradeTask870 reads these rows to derive executedBy and executionOn.
	 */
	@OneToMany(reverse = "getTestRun")
	TestRunHistory[] getTestRunHistory();
	
	@OneToMany(reverse = "getTestRun")
	TestRunBug[] getTestRunBugs();
	
	@OneToMany(reverse = "getTestRun")
	TestRunAttachment[] getTestRunAttachments();
	
	@OneToMany(reverse = "getTestRun")
	AutomationRunStep[] getAutomationRunSteps();
	
}
