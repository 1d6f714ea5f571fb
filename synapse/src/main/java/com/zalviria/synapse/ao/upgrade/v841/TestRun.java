/*
 * Declares the testrun entity, which extends SequenceEntity so each row also carries sequence and
 * seqBalancer columns. A run belongs to one required TestCycle and records a test case id, summary
 * and status, plus an optional estimate, effort, tester, comment and change info. It also has a
 * Type that defaults to 0. Five one-to-many getters gather the step, history, bug, attachment and
 * automation run step rows whose getTestRun refers to this run.
 */
package com.zalviria.synapse.ao.upgrade.v841;

import net.java.ao.OneToMany;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("testrun")
public interface TestRun extends SequenceEntity {
    /**
     * These are the Type values, and MANUAL matches the column default of 0.
     */
    public static final Integer MANUAL = 0;
    public static final Integer AUTOMATION = 1;

    @NotNull
    Long getTcId();
    void setTcId(Long tcId);

    @NotNull
    TestCycle getTestCycle();
    void setTestCycle(TestCycle testCycle);

    @NotNull
    String getSummary();
    void setSummary(String summary);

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

    @NotNull @Default("0")
    Integer getType();
    void setType(Integer type);

    @OneToMany(reverse="getTestRun")
    TestRunStep[] getTestRunSteps();

    @OneToMany(reverse="getTestRun")
    TestRunHistory[] getTestRunHistory();

    @OneToMany(reverse="getTestRun")
    TestRunBug[] getTestRunBugs();

    @OneToMany(reverse="getTestRun")
    TestRunAttachment[] getTestRunAttachments();

    @OneToMany(reverse="getTestRun")
    AutomationRunStep[] getAutomationRunSteps();
}
