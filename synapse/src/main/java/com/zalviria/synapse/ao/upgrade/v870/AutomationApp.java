/*
 * Active Objects entity stored in table "automationapp" that holds the connection details and
 * credentials for an automation application. Its three reverse one-to-many getters load the
 * AutomationStep, AutomationRunStep and AutoBuildDetail rows whose getAutomationApp points at this
 * app.
 */
package com.zalviria.synapse.ao.upgrade.v870;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table(value = "automationapp")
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
	 * The reverse value must name the child's back-reference getter exactly, or Active Objects
	 * cannot resolve the relation.
	 */
	@OneToMany(reverse = "getAutomationApp")
	AutomationStep[] getAutomationSteps();
	
	@OneToMany(reverse = "getAutomationApp")
	AutomationRunStep[] getAutomationRunSteps();
	
	@OneToMany(reverse = "getAutomationApp")
	AutoBuildDetail[] getAutoBuildDetail();
	
}
