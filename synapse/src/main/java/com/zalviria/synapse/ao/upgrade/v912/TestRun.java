/*
 * Active Objects entity, stored in table testrun, with one row per test case TcId inside a
 * TestCycle; rows are ordered by the sequence columns from SequenceEntity and preloaded in full.
 * Its five arrays read back the step, history, bug, attachment and automation rows that reference
 * a run through getTestRun.
 */
package com.zalviria.synapse.ao.upgrade.v912;

import java.sql.Timestamp;

import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * A Test Run is the basic set of what we want to test
 *  - tester details
 *  - description
 *  - results etc.
 */
@Table("testrun")
@Preload
public interface TestRun extends SequenceEntity {
	
	@NotNull
	public Long getTcId();
	public void setTcId(Long tcId);
	
	@NotNull
	public TestCycle getTestCycle();
	public void setTestCycle(TestCycle testCycle);
	
	/**
	 * Summary is required and, like description and comment, is stored as text of unlimited
	 * length.
	 */
	@NotNull
	@StringLength(StringLength.UNLIMITED)
	public String getSummary();
	public void setSummary(String summary);
	
	@StringLength(StringLength.UNLIMITED)
	public String getDescription();
	public void setDescription(String description);
	
	@NotNull
	public String getStatus();
	public void setStatus(String statuss);
	
	public Long getEstimate();
	public void setEstimate(Long estimate);
	
	public Long getEffort();
	public void setEffort(Long effort);
	
	/**
	 * Tester and executor are each held twice, as a name and as an id; UpgradeTask912 fills
	 * TesterId from TesterName and ExecutorId from ExecutedBy.
	 */
	@Deprecated
	public String getTesterName();
	@Deprecated
	public void setTesterName(String testerName);
	
	public Long getTesterId();
	public void setTesterId(Long testerId);
	
	@StringLength(StringLength.UNLIMITED)
	public String getComment();
	public void setComment(String comment);

	public String getChangeInfo();
	public void setChangeInfo(String changeInfo);
	
	/**
	 * Not null; 0 is stored when no type is given.
	 */
	@NotNull
	@Default("0")
	public Integer getType();
	public void setType(Integer type);
	
	@Deprecated
	public String getExecutedBy();
	@Deprecated
	public void setExecutedBy(String executedBy);
	
	public Long getExecutorId();
	public void setExecutorId(Long executorId);
	
	public Timestamp getExecutionOn();
	public void setExecutionOn(Timestamp executionOn);
	
	@OneToMany(reverse="getTestRun")
	public TestRunStep[] getTestRunSteps();

	@OneToMany(reverse="getTestRun")
	public TestRunHistory[] getTestRunHistory();
	
	@OneToMany(reverse="getTestRun")
	public TestRunBug[] getTestRunBugs();
	
	@OneToMany(reverse="getTestRun")
	public TestRunAttachment[] getTestRunAttachments();
	
	@OneToMany(reverse="getTestRun")
	public AutomationRunStep[] getAutomationRunSteps();
}
