/*
 * Active Objects entity for the testrun table: one execution of a test case id inside a required
 * TestCycle, with summary, status, tester name and unlimited-length description and comment.
 * Steps, history entries, bugs and attachments each point back through their own getTestRun, which
 * the four one-to-many getters follow. UpgradeTask820 migrates this table and then fills each
 * run's description from its test case issue.
 */
package com.zalviria.synapse.ao.upgrade.v820;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("testrun")
public interface TestRun extends Entity {
    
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
     * Nullable unlimited text; UpgradeTask820 overwrites it with the test case issue's
     * description, which may itself be null.
     */
    @StringLength(StringLength.UNLIMITED)
    String getDescription();
    void setDescription(String description);
    
    @NotNull
    String getStatus();
    void setStatus(String status);
    
    String getTesterName();
    void setTesterName(String testerName);
    
    @StringLength(StringLength.UNLIMITED)
    String getComment();
    void setComment(String comment);
    
    @OneToMany(reverse="getTestRun")
    TestRunStep[] getTestRunSteps();
    
    @OneToMany(reverse="getTestRun")
    TestRunHistory[] getTestRunHistory();
    
    @OneToMany(reverse="getTestRun")
    TestRunBug[] getTestRunBugs();
    
    @OneToMany(reverse="getTestRun")
    TestRunAttachment[] getTestRunAttachments();
}
