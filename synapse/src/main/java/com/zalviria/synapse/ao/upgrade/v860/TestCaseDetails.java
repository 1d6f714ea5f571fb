/*
 * Active Objects entity for testcasedetails, tied to a test case by the required tcId. Type
 * defaults to 0, and estimate, forecast, latest status, previous status and the automation
 * identifier are optional.
 */
package com.zalviria.synapse.ao.upgrade.v860;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("testcasedetails")
public interface TestCaseDetails extends Entity {
	
	@NotNull
    Long getTcId();
    void setTcId(Long tcId);
    
    @NotNull
	@Default("0")
    Integer getType();
    void setType(Integer type);
	
	Long getEstimate();
    void setEstimate(Long estimate);
    
    Long getForecast();
    void setForecast(Long forecast);
    
    String getLatestStatus();
    void setLatestStatus(String latestStatus);

    String getPreviousStatus();
    void setPreviousStatus(String previousStatus);
	
	/**
	 * Both arrays are filled from child rows whose getTestCaseDetails reference points at this
	 * record.
	 */
	@OneToMany(reverse = "getTestCaseDetails")
	TestStep[] getTestSteps();
		
	@OneToMany(reverse = "getTestCaseDetails")
	AutomationStep[] getAutomationSteps();
	
	String getAutomationIdentifier();
	void setAutomationIdentifier(String automationIdentifier);
	
		
}
