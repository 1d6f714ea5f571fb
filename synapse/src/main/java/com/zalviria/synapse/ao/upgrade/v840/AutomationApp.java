/*
 * Active Objects entity for the automationapp table, holding an application's type, name, base URL
 * and login user name and password, each a required non-null string.
 */
package com.zalviria.synapse.ao.upgrade.v840;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("automationapp")
public interface AutomationApp extends Entity{
    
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
}
