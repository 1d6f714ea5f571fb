/*
 * Active Objects entity for a saved filter: its name, category, type, owner, project, module, a
 * query string of unlimited length, and a default flag.
 */
package com.zalviria.synapse.ao.upgrade.v912;

import net.java.ao.Entity;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;

public interface CommonFilter extends Entity {
	
    public String getFilterName();
    public void setFilterName(String filtername);

    public String getFilterCategory();
    public void setFilterCategory(String category);

    public String getFilterType();
    public void setFilterType(String filtertype);

    /**
     * Owner held as a string; UpgradeTask912 reads it as a numeric user id and copies any matching
     * user's id into UserId.
     */
    @Deprecated
    public String getUser();
    @Deprecated
    public void setUser(String user);
    
    /**
     * Not null, and -1 is the database default; the upgrade writes a real id only when the old
     * owner string resolves to a user.
     */
    @NotNull
    @Default("-1")
    public Long getUserId();
    public void setUserId(Long userId);

    
    public Long getProjectId();
    public void setProjectId(Long projectId);

    public String getModuleName();
    public void setModuleName(String module);

    @StringLength(StringLength.UNLIMITED)
    public String getFilterQuery();
    public void setFilterQuery(String query);

    public boolean isDefault();
    public void setDefault(boolean isDefault);
    
}
