/*
 * Declares the column-configuration operations; the default variants take no user or project, so a
 * module's default configuration can be created and read without them, while the others act on a
 * given user and project.
 */
package com.zalviria.synapse.core.column.config.service;

import com.zalviria.synapse.core.column.config.ColumnConfigOutputBean;
import com.zalviria.synapse.core.column.config.ColumnOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;

public interface ColumnConfigService {

	public ColumnConfigOutputBean addDefaultColumnConfig(String moduleName, String category) throws InvalidDataException;
	public ColumnConfigOutputBean addColumnConfig(Long userId, Long projectId, String moduleName, String category) throws InvalidDataException;
	/**
	 * The default implementation removes the configuration's columns before the configuration
	 * itself.
	 */
	public boolean deleteColumnConfig(Integer configId) throws InvalidDataException;
	public ColumnOutputBean addColumn(Integer configId, String fieldId, String fieldName, Integer order, String style, String type)	throws InvalidDataException ;
	public boolean deleteColumns(Integer configId) throws InvalidDataException;
	public ColumnConfigOutputBean getDefaultColumnConfig(String moduleName) throws InvalidDataException;
	public ColumnConfigOutputBean getColumnConfig(Long userId, Long projectId, String moduleName) throws InvalidDataException;
}
