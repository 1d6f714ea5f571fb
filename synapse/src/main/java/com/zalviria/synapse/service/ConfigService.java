/*
 * Contract for plugin configuration. It covers one-off setup of issue types and a custom field,
 * and named config mappings that are added in batches and read by name or all at once. It also
 * covers permission entries, updated one at a time and read per SynapsePermission, and create,
 * read, update and delete of automation app records keyed by Integer id.
 */
package com.zalviria.synapse.service;

import com.zalviria.synapse.bean.AutomationAppInputBean;
import com.zalviria.synapse.bean.AutomationAppOutputBean;
import com.zalviria.synapse.bean.ConfigMapInputBean;
import com.zalviria.synapse.bean.ConfigMapOutputBean;
import com.zalviria.synapse.bean.PermissionConfigBean;
import com.zalviria.synapse.bean.PermissionEntityInputBean;
import com.zalviria.synapse.bean.PermissionEntityOutputBean;
import com.zalviria.synapse.core.constant.SynapsePermission;
import com.zalviria.synapse.core.exception.InvalidDataException;

import java.util.List;

/**
 * This is the interface for the methods to get config parameters
 */
public interface ConfigService {

	public void setupIssueTypes();

	/**
	 * Takes a batch of input beans and returns the resulting output beans as a list.
	 */
	public List<ConfigMapOutputBean> addConfig(List<ConfigMapInputBean> inputBuilderList);

	public ConfigMapOutputBean getConfigMapping(String configName);

	public List<ConfigMapOutputBean> getAllConfigurations();

	public void updatePermission(PermissionEntityInputBean inputBuilder) throws InvalidDataException;

	public List<PermissionEntityOutputBean> getPermissions();

	/**
	 * Looks up the configuration for one SynapsePermission constant, unlike getPermissions, which
	 * returns every entry.
	 */
	public PermissionConfigBean getPermissionConfig(SynapsePermission permission);

	public void setupCustomField();
	
	public List<AutomationAppOutputBean> getAutomationApps();
	
	public AutomationAppOutputBean getAutomationApp(Integer id);
	
	public void createAutomationApp(AutomationAppInputBean inputBean) throws InvalidDataException;
	
	public void updateAutomationApp(AutomationAppInputBean inputBean) throws InvalidDataException;
	
	/**
	 * Unlike create and update, delete declares no InvalidDataException, so callers have no
	 * checked failure to handle.
	 */
	public void deleteAutomationApp(Integer id);
}
