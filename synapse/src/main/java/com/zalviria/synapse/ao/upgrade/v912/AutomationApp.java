/*
 * Active Objects entity, stored in table automationapp, that describes an external automation
 * application by type, name, base URL and login, all required. Its three arrays read back, through
 * getAutomationApp, the AutomationStep, AutomationRunStep and AutoBuildDetail rows that point at
 * this application.
 */
package com.zalviria.synapse.ao.upgrade.v912;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("automationapp")
public interface AutomationApp extends Entity {
	
	@NotNull
	public String getAppType();
	public void setAppType(String appType);
	
	@NotNull
	public String getAppName();
	public void setAppName(String appName);
	
	@NotNull
	public String getBaseUrl();
	public void setBaseUrl(String baseUrl);
	
	@NotNull
	public String getUserName();
	public void setUserName(String userName);
	
	@NotNull
	public String getPassword();
	public void setPassword(String password);

	@OneToMany(reverse = "getAutomationApp")
	public AutomationStep[] getAutomationSteps();

	@OneToMany(reverse = "getAutomationApp")
	public AutomationRunStep[] getAutomationRunSteps();
	
	@OneToMany(reverse = "getAutomationApp")
	public AutoBuildDetail[] getAutoBuildDetail();

}
