/*
 * Active Objects entity for a saved column layout, keyed by user id, project id, module name and
 * category, with a required default flag.
 */
package com.zalviria.synapse.ao.upgrade.v910;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.NotNull;

public interface ColumnConfig extends Entity {

    @NotNull
    public Long getUser();
    public void setUser(Long user);

    
    @NotNull
    public Long getProject();
    public void setProject(Long projectId);

    @NotNull
    public String getModuleName();
    public void setModuleName(String moduleName);

    @NotNull
    public String getCategory();
    public void setCategory(String category);

    @NotNull
    public boolean isDefault();
    public void setDefault(boolean isDefault);
    
    /**
     * Filled from Column rows whose getColumnConfig points at this config; this side stores no
     * column of its own.
     */
    @OneToMany(reverse="getColumnConfig")
    public Column[] getColumns();
    
}
