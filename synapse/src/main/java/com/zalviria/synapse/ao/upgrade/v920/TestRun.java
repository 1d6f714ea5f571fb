/*
 * Active Objects entity in table testrun for one execution of test case TcId inside a required
 * TestCycle, ordered by the inherited sequence columns. It holds summary, status, free text,
 * estimate, effort, tester, executor and execution time. It parents steps, history, bugs,
 * attachments, automation steps and iterations. UpgradeTask920 pages through these rows by ID and
 * reads getStatus and getTestRunSteps from each.
 */
package com.zalviria.synapse.ao.upgrade.v920;

import java.sql.Timestamp;

import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * Test Run AO Entity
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
   * UNLIMITED length lets summary, description, comment and similar fields exceed the default
   * String column size.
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
  public void setStatus(String status);
  
  public Long getEstimate();
  public void setEstimate(Long estimate);
  
  public Long getEffort();
  public void setEffort(Long effort);
  
  /**
   * The deprecated name columns exist alongside the numeric ID columns getTesterId and
   * getExecutorId.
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
   * Type defaults to 0 when a row is created without it.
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
  
  @OneToMany(reverse = "getTestRun")
  public TestRunStep [] getTestRunSteps();

  @OneToMany(reverse = "getTestRun")
  public TestRunHistory [] getTestRunHistory();

  @OneToMany(reverse = "getTestRun")
  public TestRunBug [] getTestRunBugs();

  @OneToMany(reverse = "getTestRun")
  public TestRunAttachment [] getTestRunAttachments();

  @OneToMany(reverse = "getTestRun")
  public AutomationRunStep [] getAutomationRunSteps();

  /**
   * UpgradeTask920 fills this list by giving each run it processes one default TestRunIteration.
   */
  @OneToMany(reverse = "getTestRun")
  public TestRunIteration [] getTestRunIterations();

}
