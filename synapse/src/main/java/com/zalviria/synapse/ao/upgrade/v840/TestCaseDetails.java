/*
 * Active Objects entity for the testcasedetails table, holding a test case id and a type code. It
 * is the reverse side of the one-to-many links from TestStep and AutomationStep through their
 * getTestCaseDetails reference.
 */
package com.zalviria.synapse.ao.upgrade.v840;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("testcasedetails")
public interface TestCaseDetails extends Entity {
    
    /**
     * Codes stored in the type column; MANUAL is 0, which equals the column default.
     */
    public static final  Integer MANUAL = Integer.valueOf(0);
    public static final Integer AUTOMATION = Integer.valueOf(1);
    
    @NotNull
    public Long getTcId();

    public void setTcId(Long tcId);
    
    @NotNull
    @Default("0")
    public Integer getType();

    public void setType(Integer type);
    
    @OneToMany(reverse = "getTestCaseDetails")
    public TestStep[] getTestSteps();
    
    @OneToMany(reverse = "getTestCaseDetails")
    public AutomationStep[] getAutomationSteps();
}
