/*
 * Active Objects entity that groups Column rows by user, project, module name and category, with a
 * default flag. getColumns stores nothing here; it finds the Column rows whose getColumnConfig
 * points to this row.
 */
package com.zalviria.synapse.core.ao;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.NotNull;

public interface ColumnConfig extends Entity {

    @NotNull
    Long getUser();

    void setUser(Long userId);

    @NotNull
    Long getProject();

    void setProject(Long projectId);

    @NotNull
    String getModuleName();

    void setModuleName(String moduleName);

    @NotNull
    String getCategory();

    void setCategory(String category);
    
    @NotNull
    boolean isDefault();

    void setDefault(boolean isDefault);

    @OneToMany(reverse = "getColumnConfig")
    Column[] getColumns();

}
