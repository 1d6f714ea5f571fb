/*
 * Active Objects entity recording one permission granted to one role, plus a configured flag;
 * UpgradeTask820 seeds its default rows.
 */
package com.zalviria.synapse.ao.upgrade.v820;

import net.java.ao.Entity;

public interface Permission extends Entity{

    String getPermission();
    void setPermission(String permission);
    
    String getRole();
    void setRole(String role);
    
    boolean isConfigured();
    void setConfigured(boolean configured);
}
