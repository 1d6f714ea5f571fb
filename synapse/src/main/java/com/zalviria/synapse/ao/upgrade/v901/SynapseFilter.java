/*
 * Active Objects entity with the same eight filter columns as CommonFilter, including the
 * unlimited-length query and the default flag. UpgradeTask901 reads every row as the source of its
 * copy and leaves the rows unchanged.
 */
package com.zalviria.synapse.ao.upgrade.v901;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

public interface SynapseFilter extends Entity {

	public String getFilterName();
	public void setFilterName(String filterName);
	
	public String getFilterCategory();
	public void setFilterCategory(String filterCategory);
	
	public String getFilterType();
	public void setFilterType(String filterType);
	
	public String getUser();
	public void setUser(String user);
	
	public Long getProjectId();
	public void setProjectId(Long projectId);
	
	public String getModuleName();
	public void setModuleName(String moduleName);
	
	@StringLength(StringLength.UNLIMITED)
	public String getFilterQuery();
	public void setFilterQuery(String filterQuery);
	
	public boolean isDefault();	
	public void setDefault(boolean defaultValue);
	
}
