/*
 * Declares configuration operations over three kinds of records: config mappings addressed by
 * String key, permission entities, and automation apps addressed by name or by Integer id.
 */
package com.zalviria.synapse.manager;

import com.zalviria.synapse.bean.AutomationAppOutputBean;
import com.zalviria.synapse.bean.ConfigMapInputBean;
import com.zalviria.synapse.bean.ConfigMapOutputBean;
import com.zalviria.synapse.bean.PermissionEntityInputBean;
import com.zalviria.synapse.bean.PermissionEntityOutputBean;

import java.util.List;
import java.util.Map;

public interface ConfigManager {
	/**
	 * Takes a batch of input beans and returns a list of output beans.
	 */
	public List<ConfigMapOutputBean> addConfig(List<ConfigMapInputBean> bean);

	/**
	 * Returns mappings grouped in a map from a String key to a list of output beans, while
	 * getAllConfigurations returns one flat list.
	 */
	public Map<String,  List<ConfigMapOutputBean>> getConfigMappings();

	public ConfigMapOutputBean getConfigMapping(String key);

	/**
	 * Reports the outcome of the delete as a boolean.
	 */
	public boolean deleteConfigMapping(String key);

	public List<ConfigMapOutputBean> getAllConfigurations();

	public void updatePermission(PermissionEntityInputBean bean);

	public List<PermissionEntityOutputBean> getPermissions(); 
	
	/**
	 * Automation apps can be fetched by name or by Integer id; the two overloads differ only in
	 * the parameter type.
	 */
	public AutomationAppOutputBean getAutomationApp(String name);
	
	public AutomationAppOutputBean getAutomationApp(Integer id);
	
	public List<AutomationAppOutputBean> getAutomationApps();
	
	/**
	 * User name and password are passed as plain strings. Update takes the same fields, plus
	 * the id first.
	 */
	public void createAutomationApp(String appType, String appName, String baseUrl, String extAppUserName, String password);
	
	public void updateAutomationApp(Integer id, String appType, String appName, String baseUrl, String extAppUserName, String password);
	
	public void deleteAutomationApp(Integer id);

}
