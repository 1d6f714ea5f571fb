/*
 * Declares the plugin's configuration lookups on top of the core configuration interface: single
 * and comma-split property values, per-permission settings, per-user display preferences grouped
 * by module, mapping between plugin issue-type names and Jira issue-type ids or names, automation
 * apps, and a cache flush.
 */
package com.zalviria.synapse.config;

import com.zalviria.synapse.bean.AutomationAppOutputBean;
import com.zalviria.synapse.bean.ConfigMapOutputBean;
import com.zalviria.synapse.bean.CustomDisplayPrefBean;
import com.zalviria.synapse.bean.PermissionConfigBean;
import com.zalviria.synapse.core.constant.SynapsePermission;

import java.util.List;
import java.util.Map;

public interface SynapseConfig extends com.zalviria.synapse.core.config.SynapseConfig {

	public String getPropertyValue(String key);

	public List<String> getPropertyIds(String key);

	public List<String> getPropertyValues(String key);

	/**
	 * Callers use this to drop cached values so that later lookups read them again from storage.
	 */
	public void flushConfigCache();

	public PermissionConfigBean getPermissionConfig(
			SynapsePermission permission);

	public List<String> getIssueTypeIds(String name);

	public List<String> getJIRAIssueTypeNames(String string);

	public ConfigMapOutputBean getConfig(final String configKey);

	public List<AutomationAppOutputBean> getAutomationApps();

	public AutomationAppOutputBean getAutomationApp(Integer id);

	String getIssueTypeNameById(String issuetypeId);

	public boolean isTimeTrackingEnabled();

	Map<String, List<CustomDisplayPrefBean>> getPreference(String user);
}
