/*
 * Active Objects entity for the automationapp table, holding an app's type, name, base URL and
 * credentials, all of them required.
 */
package com.zalviria.synapse.ao.upgrade.v860;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("automationapp")
public interface AutomationApp extends Entity {
	
	@NotNull
	String getAppType();
    void setAppType(String appType);

    @NotNull
    String getAppName();
    void setAppName(String appName);
    
    @NotNull
    String getBaseUrl();
    void setBaseUrl(String baseUrl);
    
    @NotNull
    String getUserName();
    void setUserName(String userName);
    
    @NotNull
    String getPassword();
    void setPassword(String password);
	
	/**
	 * Each reverse value names the getter on the child entity whose reference points back here.
	 * These arrays therefore list the steps, run steps and build details that refer to this app.
	 */
	@OneToMany(reverse = "getAutomationApp")
	AutomationStep[] getAutomationSteps();
	
	@OneToMany(reverse = "getAutomationApp")
	AutomationRunStep[] getAutomationRunSteps();
	
	@OneToMany(reverse = "getAutomationApp")
	AutoBuildDetail[] getAutoBuildDetail();

}
