/*
 * Declares the testcasedetails entity, keyed by a required test case id, with optional estimate
 * and forecast values and lists of the TestStep and AutomationStep rows whose getTestCaseDetails
 * refers to it.
 */
package com.zalviria.synapse.ao.upgrade.v841;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("testcasedetails")
public interface TestCaseDetails extends Entity {
    /**
     * These are the Type values, and MANUAL matches the column default of 0.
     */
    public static final Integer MANUAL = 0;
    public static final Integer AUTOMATION = 1;

    @NotNull
    Long getTcId();
    void setTcId(Long tcId);

    @NotNull @Default("0")
    Integer getType();
    void setType(Integer type);

    Long getEstimate();
    void setEstimate(Long estimate);

    Long getForecast();
    void setForecast(Long forecast);

    @OneToMany(reverse="getTestCaseDetails")
    TestStep[] getTestSteps();

    @OneToMany(reverse="getTestCaseDetails")
    AutomationStep[] getAutomationSteps();
}
