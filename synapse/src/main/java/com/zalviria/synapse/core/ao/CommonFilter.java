/*
 * Active Objects entity for a saved filter, holding its name, category, type, owner, project,
 * module, query text and default flag.
 */
package com.zalviria.synapse.core.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;

public interface CommonFilter extends Entity {

    String getFilterName();

    void setFilterName(String filterName);

    String getFilterCategory();

    void setFilterCategory(String filterCategory);

    String getFilterType();

    void setFilterType(String filterType);

    @Deprecated
    String getUser();

    @Deprecated
    void setUser(String user);

    /**
     * Non-null in the schema, with a column default of -1, so a row inserted without an owner id
     * holds -1 rather than null; it sits beside the deprecated string user.
     */
    @NotNull
    @Default(value = "-1")
    Long getUserId();

    void setUserId(Long userId);

    Long getProjectId();

    void setProjectId(Long projectId);

    String getModuleName();

    void setModuleName(String moduleName);

    /**
     * UNLIMITED lifts the default string length limit, so long query text fits.
     */
    @StringLength(value = StringLength.UNLIMITED)
    String getFilterQuery();

    void setFilterQuery(String filterQuery);

    boolean isDefault();

    void setDefault(boolean isDefault);
}
