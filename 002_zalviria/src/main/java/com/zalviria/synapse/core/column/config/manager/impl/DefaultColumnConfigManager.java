/*
 * Stores and reads column layouts through ActiveObjects: a ColumnConfig row keyed by user,
 * project, module name and a default flag, and Column rows that point back to a config through
 * COLUMN_CONFIG_ID. Each add method inserts one row and wraps it in an output bean. The two delete
 * methods are independent: deleting a config does not remove its columns, so a caller that wants
 * both gone calls each one.
 */
package com.zalviria.synapse.core.column.config.manager.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.zalviria.synapse.core.ao.Column;
import com.zalviria.synapse.core.ao.ColumnConfig;
import com.zalviria.synapse.core.column.config.ColumnConfigOutputBean;
import com.zalviria.synapse.core.column.config.ColumnOutputBean;
import com.zalviria.synapse.core.column.config.manager.ColumnConfigManager;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

public class DefaultColumnConfigManager implements ColumnConfigManager{
	
	private final ActiveObjects activeObjects;

	public DefaultColumnConfigManager(ActiveObjects activeObjects) {
		this.activeObjects = activeObjects;
	}

	@Override
	public ColumnConfigOutputBean addColumnConfig(Long userId, Long projectId, String moduleName, String category,boolean isDefault) {
		// The DBParam names must match the entity's column names; the bean is built only if create
		// hands back an entity, otherwise the caller gets null.
		ColumnConfig columnConfig  = activeObjects.create(ColumnConfig.class,
				new DBParam("USER",userId),
				new DBParam("PROJECT",projectId),
				new DBParam("MODULE_NAME",moduleName),
				new DBParam("CATEGORY",category),
				new DBParam("DEFAULT",isDefault));
		if(columnConfig != null) {
			return new ColumnConfigOutputBean(columnConfig);
		}
		return null;
	}
	
	@Override
	public ColumnOutputBean addColumn(Integer configId, String fieldId, String fieldName,
			Integer order, String style,String type) {
		// configId ties the new column to a ColumnConfig row; ORDER holds the caller's position
		// value as given, with no check against other columns of the same config.
		Column column = activeObjects.create(Column.class,
				new DBParam("COLUMN_CONFIG_ID",configId),
				new DBParam("FIELD_ID",fieldId),
				new DBParam("FIELD_NAME",fieldName),
				new DBParam("ORDER",order),
				new DBParam("STYLE",style),
				new DBParam("TYPE",type));
		
		if(column != null) {
			return new ColumnOutputBean(column);
		}
		return null;
		
	}

	@Override
	public ColumnConfigOutputBean getColumnConfig(Long userId, Long projectId,String moduleName,boolean isDefault) {
		// The query has no ORDER BY, so if several rows share these four values, which one lands
		// at index 0 is up to the database; no match gives null.
		ColumnConfig[] columnConfigs = activeObjects.find(ColumnConfig.class,
				Query.select().where("USER = ? AND PROJECT = ? AND MODULE_NAME = ? AND DEFAULT = ?", userId,projectId,moduleName,isDefault));
		if(columnConfigs != null && columnConfigs.length > 0) {
			return new ColumnConfigOutputBean(columnConfigs[0]);
		}
		return null;
	}

	@Override
	public boolean deleteColumns(Integer configId) {
		// Returns false and deletes nothing when the config has no columns; otherwise every
		// matching column goes to delete in one call.
		Column[] columns = activeObjects.find(Column.class,
				Query.select().where("COLUMN_CONFIG_ID = ?", configId));
		if(columns != null && columns.length > 0) {
			activeObjects.delete(columns);
			return true;
		}
		return false;
	}

	@Override
	public boolean deleteColumnConfig(Integer configId) {
		// Looks the config up by primary key and removes only that row, wrapping it in a RawEntity
		// array for the varargs delete.
		ColumnConfig columnConfig = activeObjects.get(ColumnConfig.class, configId);
		if(columnConfig != null) {
			activeObjects.delete(new RawEntity[]{columnConfig});
			return true;
		}
		return false;
	}

}
