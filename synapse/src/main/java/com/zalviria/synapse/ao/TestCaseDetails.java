/*
 * Active Objects entity in table testcasedetails that holds data per test case, keyed by a
 * required tcId: type, estimate, forecast, latest and previous status, and an automation
 * identifier.
 */
package com.zalviria.synapse.ao;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("testcasedetails")
public interface TestCaseDetails extends Entity {
    
    /**
     * A plain Long rather than an entity reference, and no unique constraint is declared, so this
     * mapping does not stop two rows from sharing an id.
     */
    @NotNull Long getTcId();
    void setTcId(Long id);

    @NotNull @Default("0") Integer getType(); 
    void setType(Integer type);

    Long getEstimate();
    void setEstimate(Long est);
    
    Long getForecast();
    void setForecast(Long forecast);
    
    String getLatestStatus();
    void setLatestStatus(String e);
    
    String getPreviousStatus();
    void setPreviousStatus(String e);
    
    /**
     * Both arrays are read from the TestStep and AutomationStep rows whose getTestCaseDetails
     * points here.
     */
    @OneToMany(reverse = "getTestCaseDetails")
    TestStep[] getTestSteps();
    
    @OneToMany(reverse = "getTestCaseDetails")
    AutomationStep[] getAutomationSteps();

    String getAutomationIdentifier();
    void setAutomationIdentifier(String e);
}
