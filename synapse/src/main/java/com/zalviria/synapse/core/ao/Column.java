/*
 * Active Objects entity for one column entry whose getters and setters map to table columns: field
 * id, name, order, type and style. Its ColumnConfig reference is what ColumnConfig.getColumns
 * reads back, and the @NotNull fields must be set before saving.
 */
package com.zalviria.synapse.core.ao;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;

public interface Column extends Entity {

    @NotNull
    String getFieldId();

    void setFieldId(String fieldId);

    String getFieldName();

    void setFieldName(String name);

    @NotNull
    Integer getOrder();

    void setOrder(Integer order);

    @NotNull
    String getType();

    void setType(String type);

    String getStyle();

    void setStyle(String style);

    ColumnConfig getColumnConfig();

    void setColumnConfig(ColumnConfig ColumnConfig);

}
