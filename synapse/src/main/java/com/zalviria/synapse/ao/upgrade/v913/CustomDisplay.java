/*
 * Active Objects entity pairing a user with a module; UpgradeTask913 copies the String user key
 * into the numeric user ID.
 */
package com.zalviria.synapse.ao.upgrade.v913;

import net.java.ao.Entity;
import net.java.ao.OneToMany;

@SuppressWarnings("deprecation")
public interface CustomDisplay extends Entity {
    @Deprecated
    public String getUser();

    @Deprecated
    public void setUser(String user);

    public Long getUserId();

    public void setUserId(Long userId);

    public String getModule();

    public void setModule(String module);

    /**
     * Returns the CustomDisplayPref rows whose getCustomDisplay points back to this row.
     */
    @OneToMany(reverse = "getCustomDisplay")
    public CustomDisplayPref[] getField();
}
