/*
 * Fronts ColumnConfigManager, logging each call at debug level and then delegating. Default
 * configurations are stored under user 0 and project 0 with the default flag set, and user
 * configurations with the flag cleared, so a lookup for one kind never returns the other.
 * deleteColumnConfig calls deleteColumns before the manager's deleteColumnConfig, so a
 * configuration's columns are gone before its row is removed.
 */
package com.zalviria.synapse.core.column.config.service.impl;

import com.zalviria.synapse.core.column.config.ColumnConfigOutputBean;
import com.zalviria.synapse.core.column.config.ColumnOutputBean;
import com.zalviria.synapse.core.column.config.manager.ColumnConfigManager;
import com.zalviria.synapse.core.column.config.service.ColumnConfigService;
import com.zalviria.synapse.core.exception.InvalidDataException;

import org.apache.log4j.Logger;

public class DefaultColumnConfigService implements ColumnConfigService {

	private static final Logger log = Logger.getLogger(DefaultColumnConfigService.class);
	
	/**
	 * User and project values written into default configuration rows; addDefaultColumnConfig and
	 * getDefaultColumnConfig both read these, so changing them hides defaults stored earlier.
	 */
	private static Long DEFAULT_USER = 0L;
	private static Long DEFAULT_PROJECT = 0L;
	
	private final ColumnConfigManager columnConfigManager;

	public DefaultColumnConfigService(final ColumnConfigManager columnConfigManager) {
		this.columnConfigManager = columnConfigManager; 
	}
	

	@Override
	public ColumnConfigOutputBean addDefaultColumnConfig(String moduleName, String category) throws InvalidDataException {
		// The guard skips building the concatenated message when debug logging is off.
		if(log.isDebugEnabled()) {
			log.debug("addDefaultColumnConfig start => Module Name:" + moduleName + " Category:" + category);
		}
		return columnConfigManager.addColumnConfig(DEFAULT_USER, DEFAULT_PROJECT, moduleName, category, Boolean.TRUE);
	}
	
	@Override
	public ColumnConfigOutputBean addColumnConfig(Long userId, Long projectId, String moduleName, String category) throws InvalidDataException {
		if(log.isDebugEnabled()) {
			log.debug("addColumnConfig start => userId:" + userId + " projectId:" + projectId + " Module Name:" + moduleName + " Category:" + category);
		}
		// The default flag is cleared, so getDefaultColumnConfig never returns this row, even when
		// userId and projectId are both 0.
		return columnConfigManager.addColumnConfig(userId, projectId, moduleName, category, Boolean.FALSE);
	}

	@Override
	public ColumnConfigOutputBean getDefaultColumnConfig(String moduleName) throws InvalidDataException {
		if(log.isDebugEnabled()) {
			log.debug("getDefaultColumnConfig start => Module Name:" + moduleName );
		}
		return columnConfigManager.getColumnConfig(DEFAULT_USER, DEFAULT_PROJECT, moduleName, Boolean.TRUE);
	}
	
	@Override
	public ColumnConfigOutputBean getColumnConfig(Long userId, Long projectId, String moduleName) throws InvalidDataException {
		if(log.isDebugEnabled()) {
			log.debug("getColumnConfig start => userId:" + userId + " projectId:" + projectId + " Module Name:" + moduleName);
		}
		// Returns null when the user has no configuration for this project and module; this method
		// does not fall back to the default configuration.
		return columnConfigManager.getColumnConfig(userId, projectId, moduleName, Boolean.FALSE);
	}
	
	@Override
	public ColumnOutputBean addColumn(Integer configId, String fieldId, String fieldName, Integer order, String style, String type)	throws InvalidDataException {
		if(log.isDebugEnabled()) {
			log.debug("addColumn start => configId:" + configId + " fieldId:" + fieldId + " fieldName:"+ fieldName + " Order:" + order + " Style:"+ style + " Type:"+ type)	;
		}
		return columnConfigManager.addColumn(configId, fieldId, fieldName, order, style, type);
	}
	
	@Override
	public boolean deleteColumns(Integer configId) throws InvalidDataException {
		if(log.isDebugEnabled()) {
			log.debug("deleteColumns start => configId:" + configId	);
		}
		return columnConfigManager.deleteColumns(configId);
	}
	
	@Override
	public boolean deleteColumnConfig(Integer configId) throws InvalidDataException {
		if(log.isDebugEnabled()) {
			log.debug("deleteColumnConfig start => configId:" + configId	);
		}
		// Columns are removed first. If the configuration has no columns, deleteColumns returns
		// false; the configuration row is still removed.
		boolean columnsDeleted = this.deleteColumns(configId);
		if(log.isDebugEnabled()) {
			log.debug("deleteColumnConfig columns removed => " + columnsDeleted);
		}
		// Only this result decides the return value: true when the configuration row existed and
		// was deleted.
		return columnConfigManager.deleteColumnConfig(configId);
	}

}
