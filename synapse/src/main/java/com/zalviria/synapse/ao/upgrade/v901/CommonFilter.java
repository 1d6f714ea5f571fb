/*
 * Active Objects entity for a saved filter: its name, category, type, owning user string, project
 * id, module name, a query text of unlimited length and a default flag. UpgradeTask901 fills it
 * with copies of SynapseFilter rows.
 */
package com.zalviria.synapse.ao.upgrade.v901;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

public interface CommonFilter extends Entity {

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
