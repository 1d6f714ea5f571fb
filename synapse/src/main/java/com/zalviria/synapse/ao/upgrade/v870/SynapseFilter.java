/*
 * Entity for a saved filter: its name, category, type, owning user, project ID, module name, query
 * text and a default flag. UpgradeTask870 fills in filterCategory from moduleName.
 */
package com.zalviria.synapse.ao.upgrade.v870;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

public interface SynapseFilter extends Entity {

	String getFilterName();
	void setFilterName(String filterName);
	
	String getFilterCategory();
	void setFilterCategory(String filterCategory);
	
	String getFilterType();
	void setFilterType(String filterType);
	
	String getUser();
	void setUser(String user);
	
	Long getProjectId();
	void setProjectId(Long projectId);
	
	String getModuleName();
	void setModuleName(String moduleName);

	/**
	 * UNLIMITED maps the query to a large text column rather than the default bounded string
	 * column.
	 */
	@StringLength(StringLength.UNLIMITED)
	String getFilterQuery();
	void setFilterQuery(String filterQuery);
	
	boolean isDefault();
	void setDefault(boolean defaultFilter);
	
}
