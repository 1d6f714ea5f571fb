/*
 * Active Objects entity, stored in table testcasedetails, that holds per-test-case data keyed by
 * TcId: a numeric type, an estimate and a forecast, the latest and previous status, and an
 * automation identifier.
 */
package com.zalviria.synapse.ao.upgrade.v912;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("testcasedetails")
public interface TestCaseDetails extends Entity{
	
	@NotNull
	public Long getTcId();
	public void setTcId(Long tcId);
	
	/**
	 * Not null; rows get 0 when no type is given.
	 */
	@NotNull
	@Default("0")
	public Integer getType();
	public void setType(Integer type);
	
	public Long getEstimate();
	public void setEstimate(Long estimate);
	
	public Long getForecast();
	public void setForecast(Long forecast);
	
	public String getLatestStatus();
	public void setLatestStatus(String latestStatus);
	
	public String getPreviousStatus();
	public void setPreviousStatus(String previousStatus);
	
	/**
	 * TestStep and AutomationStep rows each point here through getTestCaseDetails, and these two
	 * arrays are read back from those rows.
	 */
	@OneToMany(reverse="getTestCaseDetails")
	public TestStep[] getTestSteps();
	
	@OneToMany(reverse="getTestCaseDetails")
	public AutomationStep[] getAutomationSteps();
	
	public String getAutomationIdentifier();
	public void setAutomationIdentifier(String automationIdentifier);
	
}
