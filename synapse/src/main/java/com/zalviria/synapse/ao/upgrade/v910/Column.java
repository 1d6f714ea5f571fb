/*
 * Active Objects entity for one column in a saved layout: the field it shows, its label, its
 * position, an optional style and a type, all required except the style.
 */
package com.zalviria.synapse.ao.upgrade.v910;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;

public interface Column extends Entity {
   
	public ColumnConfig getColumnConfig();
	public void setColumnConfig(ColumnConfig columnConfig);
	
	@NotNull
    public String getFieldId();
    public void setFieldId(String fieldId);

    @NotNull
    public String getFieldName();
    public void setFieldName(String fieldName);

    @NotNull
    public Integer getOrder();
    public void setOrder(Integer order);
    
    public String getStyle();
    public void setStyle(String style);

    @NotNull
    public String getType();
    public void setType(String type);
}
