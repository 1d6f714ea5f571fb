/*
 * Active Objects entity in table testrun that records one run of the test case in tcId inside a
 * TestCycle: summary, description, status, estimate, effort, tester, executor, comment, change
 * info and execution time. It is sequenced through SequenceEntity and preloaded. Steps, history,
 * bugs, attachments, automation run steps and iterations each hold a reference to the run and are
 * read back through the @OneToMany arrays. @Implementation sends any method that TestRunImpl
 * declares to that class, so getTestRunIterations runs its ordered query.
 */
package com.zalviria.synapse.ao;

import java.sql.Timestamp;

import net.java.ao.Implementation;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("testrun")
@Preload
@Implementation(TestRunImpl.class)
public interface TestRun extends SequenceEntity { 

    @NotNull Long getTcId();
    void setTcId(Long testCaseId);

    @NotNull TestCycle getTestCycle();
    void setTestCycle(TestCycle testCycleId);

    /**
     * Summary, description and comment use length -1 for unbounded text, and of these only the
     * summary is required.
     */
    @NotNull @StringLength(-1) String getSummary();
    void setSummary(String summary);

    @StringLength(-1) String getDescription();
    void setDescription(String description);

    @NotNull String getStatus();
    void setStatus(String e);
    
    Long getEstimate();
    void setEstimate(Long estimate);
    
    Long getEffort();
    void setEffort(Long effort);
    
    @Deprecated
    String getTesterName();
    @Deprecated
    void setTesterName(String tester);

    Long getTesterId();
    void setTesterId(Long userId);
    
    @StringLength(-1) String getComment();
    void setComment(String comment);
    
    String getChangeInfo();
    void setChangeInfo(String e);
    
    /**
     * Type defaults to 0 when a row is created without one.
     */
    @NotNull @Default("0") Integer getType();
    void setType(Integer e);

    @Deprecated
    String getExecutedBy();
    @Deprecated
    void setExecutedBy(String e);
  
    Long getExecutorId();
    void setExecutorId(Long executorId);
    
    Timestamp getExecutionOn(); 
    void setExecutionOn(Timestamp executionOn);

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

    /**
     * Served by TestRunImpl, which orders the result by ID and returns null if the query fails.
     */
    @OneToMany(reverse = "getTestRun")
    TestRunIteration[] getTestRunIterations();

}
