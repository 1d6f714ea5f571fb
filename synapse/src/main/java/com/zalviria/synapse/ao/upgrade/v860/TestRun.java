/*
 * One run of a test case inside a test cycle, holding summary, status, estimate, effort, tester
 * and type. Steps, history, bugs, attachments and automation run steps all point back to it.
 */
package com.zalviria.synapse.ao.upgrade.v860;

import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("testrun")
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
	 * Description and comment are unbounded text, while summary, status and the other strings keep
	 * the default string length.
	 */
	@StringLength(-1)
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
	
	@StringLength(-1)
	String getComment();
	void setComment(String comment);
	
	String getChangeInfo();
	void setChangeInfo(String changeInfo);
	
	@NotNull
	@Default("0")
    Integer getType();
    void setType(Integer type);
	
	@OneToMany(reverse = "getTestRun")
	TestRunStep[] getTestRunSteps();
	
	@OneToMany(reverse = "getTestRun")
	TestRunHistory[] getTestRunHistory();
	
	@OneToMany(reverse = "getTestRun")
	TestRunBug[] getTestRunBugs();
	
	@OneToMany(reverse = "getTestRun")
	TestRunAttachment[] getTestRunAttachments();
	
	@OneToMany(reverse = "getTestRun")
	AutomationRunStep[] getAutomationRunSteps();
	
	
}
