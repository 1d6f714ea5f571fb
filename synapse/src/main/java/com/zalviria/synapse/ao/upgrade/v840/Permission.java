/*
 * Active Objects entity storing a permission key, a role key and a flag that marks whether that
 * pair has been configured.
 */
package com.zalviria.synapse.ao.upgrade.v840;

import net.java.ao.Entity;

public interface Permission extends Entity{
    public String getPermission();
    public void setPermission(String permission);
    
    public String getRole();
    public void setRole(String role);
    
    public boolean isConfigured();
    public void setConfigured(boolean configured);
}
