/*
 * Stores column configurations and their columns through ActiveObjects, converting each created or
 * found entity into an output bean and returning null or false when nothing was created, found or
 * deleted. A configuration row is matched by user, project, module name and a default flag, and
 * each column row points back to it through COLUMN_CONFIG_ID. Deleting a configuration removes
 * only its own row, so callers delete its columns with deleteColumns first, as the service layer
 * does.
 */
package com.zalviria.synapse.core.column.config.manager.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.zalviria.synapse.core.ao.Column;
import com.zalviria.synapse.core.ao.ColumnConfig;
import com.zalviria.synapse.core.column.config.ColumnConfigOutputBean;
import com.zalviria.synapse.core.column.config.ColumnOutputBean;
import com.zalviria.synapse.core.column.config.manager.ColumnConfigManager;
import com.zalviria.synapse.core.constant.TableConstant;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class DefaultColumnConfigManager implements ColumnConfigManager{
	
	private final ActiveObjects activeObjects;

	public DefaultColumnConfigManager(ActiveObjects activeObjects) {
		this.activeObjects = activeObjects;
	}

    @Override
    public ColumnConfigOutputBean addColumnConfig(Long userId, Long projectId, String moduleName, String category, boolean isDefault) {
    	// The column names, partly from TableConstant and partly literal, must match the columns
    	// ActiveObjects maps for ColumnConfig.
    	ColumnConfig columnConfig = activeObjects.create(ColumnConfig.class, 
    			new DBParam(TableConstant.FILTER_USER, userId), 
    			new DBParam("PROJECT", projectId), 
    			new DBParam(TableConstant.FILTER_MODULE_NAME, moduleName), 
    			new DBParam("CATEGORY", category),
    			new DBParam(TableConstant.FILTER_DEFAULT, isDefault));
        if (columnConfig != null) {
        	return new ColumnConfigOutputBean(columnConfig);
        }		
		return null;
    }

    @Override
    public ColumnOutputBean addColumn(Integer configId, String fieldId, String fieldName, Integer order,
			String style, String type) {
    	// configId is written as a plain COLUMN_CONFIG_ID value; this method does not look up the
    	// configuration first.
    	Column column = activeObjects.create(Column.class, 
    							new DBParam ("COLUMN_CONFIG_ID", configId),
    							new DBParam ("FIELD_ID", fieldId),
    							new DBParam ("FIELD_NAME", fieldName),
    							new DBParam ("ORDER", order),
    							new DBParam("STYLE", style),
    							new DBParam("TYPE", type));
        if (column != null) {
        	return new ColumnOutputBean(column);
        }		
		return null;
	}
    	
    

	@Override
	public ColumnConfigOutputBean getColumnConfig(Long userId, Long projectId, String moduleName, boolean isDefault) {
		// All four conditions must match, so isDefault separates a user's own configuration from a
		// default one with the same user, project and module.
		ColumnConfig[] columnConfigs = activeObjects.find(ColumnConfig.class, 
						        Query.select().where( TableConstant.FILTER_USER + " = ? AND " + 
						        					  "PROJECT = ? AND " +
						        					  TableConstant.FILTER_MODULE_NAME + " = ? AND " +
						        					  TableConstant.FILTER_DEFAULT + " = ?" , userId, projectId, moduleName,isDefault));

		if(columnConfigs != null && columnConfigs.length > 0 ) {
			// If several rows match, only the first one returned is used; the query sets no
			// ordering, so which row that is isn't fixed.
			return new ColumnConfigOutputBean(columnConfigs[0]);
		}
		return null;
	}

	@Override
	public boolean deleteColumns(Integer configId) {
		// Returns false when the configuration has no columns.
		Column[] columns = activeObjects.find(Column.class, 
		        Query.select().where( "COLUMN_CONFIG_ID = ?", configId));
		if(columns != null && columns.length > 0 ) {
			activeObjects.delete(columns);
			return true;
		}
		return false;
	}

	@Override
	public boolean deleteColumnConfig(Integer configId) {
		ColumnConfig columnConfig = activeObjects.get(ColumnConfig.class, configId);
		// A null result from get maps to false; otherwise the row is deleted and true is returned.
		if(columnConfig != null ) {
			activeObjects.delete(columnConfig);
			return true;
		}
		return false;
	}
}
