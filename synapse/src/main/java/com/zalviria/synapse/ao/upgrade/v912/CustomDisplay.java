/*
 * Active Objects entity for one user's display setup in a module; its field list comes from
 * CustomDisplayPref rows.
 */
package com.zalviria.synapse.ao.upgrade.v912;

import net.java.ao.Entity;
import net.java.ao.OneToMany;

public interface CustomDisplay extends Entity {

    /**
     * UpgradeTask912 resolves this string with getUserByKey to fill UserId.
     */
    @Deprecated
    public String getUser();
    @Deprecated
    public void setUser(String user);
    
    public Long getUserId();
    public void setUserId(Long userId);
    
    public String getModule();
    public void setModule(String module);
    
    @OneToMany(reverse = "getCustomDisplay")
	public CustomDisplayPref[] getField();

}
