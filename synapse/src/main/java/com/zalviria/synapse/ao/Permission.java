/*
 * Active Objects entity that pairs a permission string with a role and a configured flag.
 */
package com.zalviria.synapse.ao;

import net.java.ao.Entity;

public interface Permission extends Entity {

    public String getPermission();
    public void setPermission(String permission);
    public String getRole();
    public void setRole(String role);
    public boolean isConfigured();
    public void setConfigured(boolean b);
}
