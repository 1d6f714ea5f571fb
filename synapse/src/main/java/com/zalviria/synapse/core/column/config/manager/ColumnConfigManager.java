/*
 * Declares the persistence operations for column configurations and their columns, each returning
 * an output bean, or a boolean for deletes.
 */
package com.zalviria.synapse.core.column.config.manager;

import com.zalviria.synapse.core.column.config.ColumnConfigOutputBean;
import com.zalviria.synapse.core.column.config.ColumnOutputBean;

public interface ColumnConfigManager {
	public ColumnConfigOutputBean addColumnConfig(Long user, Long projectId, String moduleName, String category, boolean isDefault);
	public boolean deleteColumnConfig(Integer configId);
	public ColumnOutputBean addColumn(Integer configId, String fieldId, String fieldName, Integer order, String style, String type);
	/**
	 * Removes only the columns that belong to a configuration, never the configuration row itself.
	 */
	public boolean deleteColumns(Integer configId);
	public ColumnConfigOutputBean getColumnConfig(Long user, Long projectId, String moduleName, boolean isDefault);
}
