/*
 * Active Objects entity in table automationapp that describes an external application by type,
 * name, base URL, user name and password, all NOT NULL.
 */
package com.zalviria.synapse.ao;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("automationapp")
public interface AutomationApp extends Entity {

    @NotNull String getAppType();
    void setAppType(String appType);

    @NotNull String getAppName();
    void setAppName(String appName);

    @NotNull String getBaseUrl();
    void setBaseUrl(String baseUrl);

    @NotNull String getUserName();
    void setUserName(String userName);

    @NotNull String getPassword();
    void setPassword(String password);

    /**
     * These three arrays are not stored on this row; each one lists the rows whose
     * getAutomationApp reference points at this app.
     */
    @OneToMany(reverse = "getAutomationApp")
    AutomationStep[] getAutomationSteps();

    @OneToMany(reverse = "getAutomationApp")
    AutomationRunStep[] getAutomationRunSteps();
    
    @OneToMany(reverse = "getAutomationApp")
    AutoBuildDetail[] getAutoBuildDetail();

}
