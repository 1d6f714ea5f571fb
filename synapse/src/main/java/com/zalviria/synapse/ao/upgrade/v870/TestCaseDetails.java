/*
 * Entity in table "testcasedetails" keyed to a test case through the required tcId. It keeps the
 * type (default 0), estimate, forecast, latest and previous status and an automation identifier.
 * It exposes its TestStep and AutomationStep children through reverse lookups.
 */
package com.zalviria.synapse.ao.upgrade.v870;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table(value = "testcasedetails")
public interface TestCaseDetails extends Entity {

	@NotNull
	Long getTcId();
	void setTcId(Long tcId);
	
	@Default("0")
	@NotNull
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
	 * Loads the TestStep and AutomationStep rows whose getTestCaseDetails refers to this row.
	 */
	@OneToMany(reverse = "getTestCaseDetails")
	TestStep[] getTestSteps();
	
	@OneToMany(reverse = "getTestCaseDetails")
	AutomationStep[] getAutomationSteps();
	
	String getAutomationIdentifier();
	void setAutomationIdentifier(String identifier);
	
}
