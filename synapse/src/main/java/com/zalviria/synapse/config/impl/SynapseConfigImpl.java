/*
 * Implements configuration lookups over three Atlassian caches obtained at construction: config
 * values, permissions and per-user preferences. Each cache is filled on a miss by its loader from
 * ConfigService or PreferenceService and expires thirty minutes after last access. List properties
 * are stored as comma-separated strings that are split and trimmed on read, and requirement and
 * bug lists are also turned from issue-type ids into names through Jira's constants manager. Test
 * case and test plan ids come straight from Jira application properties, while automation apps and
 * full config mappings go straight to ConfigService without caching.
 */
package com.zalviria.synapse.config.impl;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.zalviria.synapse.bean.AutomationAppOutputBean;
import com.zalviria.synapse.bean.ConfigMapOutputBean;
import com.zalviria.synapse.bean.CustomDisplayPrefBean;
import com.zalviria.synapse.bean.PermissionConfigBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.constant.SynapseIssueType;
import com.zalviria.synapse.core.constant.SynapsePermission;
import com.zalviria.synapse.service.ConfigService;
import com.zalviria.synapse.service.PreferenceService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class SynapseConfigImpl implements SynapseConfig {

	private final CacheManager cacheManager;
	/**
	 * Keyed by config key. A key with no stored mapping resolves to the key text itself through
	 * SynapseCacheLoader.
	 */
	private Cache<String, String> cache;
	private Cache<SynapsePermission, PermissionConfigBean> permissionCache;
	private Cache<String, Map<String, List<CustomDisplayPrefBean>>> preferenceCache;
	private static final Logger log = Logger.getLogger(SynapseConfigImpl.class);
	private ConfigService configService;
	private PreferenceService preferenceService;

	public SynapseConfigImpl(CacheManager cacheMaanger,
			ConfigService configService,PreferenceService preferenceService) {
		this.cacheManager = cacheMaanger;
		this.configService = configService;
		this.preferenceService = preferenceService;
		// Runs after the services are assigned because the loaders built in initialize capture
		// them.
		initialize();
	}

	private void initialize() {
		log.debug("Synapse Cache initialized!");
		this.cache = cacheManager.getCache(SynapseConfigImpl.class.getName(),
				new SynapseCacheLoader(configService),
				new CacheSettingsBuilder()
						.expireAfterAccess(30L, TimeUnit.MINUTES).remote()
						.flushable().build());

		// The suffix keeps this cache apart from the config-value cache, which uses the bare class
		// name.
		this.permissionCache = cacheManager.getCache(
				SynapseConfigImpl.class.getName() + ":Permission",
				new PermissionCacheLoader(configService),
				new CacheSettingsBuilder()
						.expireAfterAccess(30L, TimeUnit.MINUTES).remote()
						.flushable().build());
		
		this.preferenceCache = cacheManager.getCache(
				SynapseConfigImpl.class.getName() + ":Preference",
				new PreferenceCacheLoader(preferenceService),
				new CacheSettingsBuilder()
						.expireAfterAccess(30L, TimeUnit.MINUTES).remote()
						.flushable().build());
	}

	@Override
	public void flushConfigCache() {
		// Re-runs initialize, so all three fields are fetched again from the CacheManager under
		// the same names with new loaders.
		initialize();
	}

	private String getCacheValue(String key) {
		log.debug("Getting value from Cache for Key : " + key);
		return this.cache.get(key);
	}
	@Override
	public Map<String, List<CustomDisplayPrefBean>> getPreference(String user) {
		log.debug("Getting value from Cache for preferenceBean : " + user);
		// A miss loads through PreferenceCacheLoader, which returns an empty map rather than
		// throwing on invalid data.
		Map<String, List<CustomDisplayPrefBean>> preferences = this.preferenceCache.get(user);
		log.debug("preferences : "+preferences);
		return preferences;
	}
	@Override
	public PermissionConfigBean getPermissionConfig(
			SynapsePermission permission) {
		return this.permissionCache.get(permission);
	}

	@Override
	public List<String> getPropertyIds(String key) {
		log.debug("Getting IDs from storage for Key : " + key);
		// The anonymous subclass drops the surrounding brackets from toString, so a list of 10 and
		// 12 prints as "10, 12" instead of "[10, 12]".
		List<String> values = new ArrayList<String>() {
			@Override
			public String toString() {
				String retStr = super.toString();
				return retStr.substring(1, retStr.length() - 1);
			}
		};
		String pValue = getCacheValue(key);
		log.debug("Value fetched from cache :"+pValue);
		// Example: a stored value " 10 , 12" yields ["10", "12"] after trimming. An unmapped key X
		// comes back from the cache as X and gives the one-element list [X].
		String vArr[] = pValue.split(",");
		for(String v:vArr) {
			values.add(v.trim());
		} 
		return values;
	}
	@Override
	public List<String> getPropertyValues(String key) {
		log.debug("Getting values from storage for Key : " + key);
		List<String> values = new ArrayList<String>() {
			@Override
			public String toString() {
				String retStr = super.toString();
				return retStr.substring(1, retStr.length() - 1);
			}
		};
		String pValue = getCacheValue(key);
		log.debug("Value fetched from cache :"+pValue);
		String vArr[] = pValue.split(",");
		for(String v:vArr) {
			values.add(v.trim());
		} 
		// checking if values are Issuetype ids. If so, convert them to name
		if(SynapseIssueType.REQUIREMENT.getKey().equals(key)
				|| SynapseIssueType.BUG.getKey().equals(key)) {
			// Ids with no matching Jira issue type are left out. For stored "10001, 99" where only
			// 10001 exists, the list holds one name.
			List<String> transformedValues = new ArrayList<String>() {
				@Override
				public String toString() {
					String retStr = super.toString();
					return retStr.substring(1, retStr.length() - 1);
				}
			};
			for(String v: values) {
				String transformedValue = getIssueTypeNameById(v);
				if(transformedValue !=  null) {
					transformedValues.add(transformedValue);
				}
			}
			values = transformedValues;
		}
		return values;
	}

	@Override
	public String getPropertyValue(String key) {
		log.debug("Getting value from storage for Key : " + key);
		return getCacheValue(key);
	}
	
	@Override
	public String getIssueTypeNameById(String issuetypeId) {
		log.debug("Looking up issuetypename for id :"+issuetypeId);
		// Scans every issue type on each call, comparing against the trimmed id. Null means no
		// match was found.
		Collection<IssueType> issueTypes =  ComponentAccessor.getConstantsManager().getAllIssueTypeObjects();
		for(IssueType issueType : issueTypes) {
			if(issueType.getId().equals(issuetypeId.trim())) {
				return issueType.getName();
			}
		}
		return null;
	}
	
	@Override
	public List<String> getIssueTypeIds(String name) {
		String id = "";
		List<String> ids = new ArrayList<>();
		// A switch on a String throws NullPointerException for a null name, and any unmatched name
		// returns the empty list.
		switch (name) {
		// Test case and test plan each read one Jira application property, bypassing the cache, so
		// they give at most one id. Requirement and bug may hold several comma-separated ids.
		case "Test Case":
			id = ComponentAccessor.getApplicationProperties().getString(
					SynapseIssueType.TEST_CASE.getKey());
			if(id != null) {
				ids.add(id);
			}
			break;
		case "Test Plan":
			id = ComponentAccessor.getApplicationProperties().getString(
					SynapseIssueType.TEST_PLAN.getKey());
			if(id != null) {
				ids.add(id);
			}
			break;
		case "Requirement":
			ids = getPropertyIds(SynapseIssueType.REQUIREMENT.getKey());
			break;
		case "Bug":
			ids = getPropertyIds(SynapseIssueType.BUG.getKey());
			break;
		}
		return ids;
	}
	
	@Override
	public List<String> getJIRAIssueTypeNames(String synapseName) {
		String id = "";
		List<String> names = new ArrayList<>();
		switch (synapseName) {
		case "Test Case":
			id = ComponentAccessor.getApplicationProperties().getString(
					SynapseIssueType.TEST_CASE.getKey());
			if(id != null) {
				// The name is added even when the lookup returns null, unlike getPropertyValues,
				// which drops unknown ids.
				String actualName = getIssueTypeNameById(id);
				names.add(actualName);
			}
			break;
		case "Test Plan":
			id = ComponentAccessor.getApplicationProperties().getString(
					SynapseIssueType.TEST_PLAN.getKey());
			if(id != null) {
				String actualName = getIssueTypeNameById(id);
				names.add(actualName);
			}
			break;
		case "Requirement":
			// getPropertyValues converts the stored ids for these keys into issue-type names.
			names = getPropertyValues(SynapseIssueType.REQUIREMENT.getKey());
			break;
		case "Bug":
			names = getPropertyValues(SynapseIssueType.BUG.getKey());
			break;
		}
		return names;
	}
	@Override
	public ConfigMapOutputBean getConfig(final String configKey) {
		log.debug("Getting config for key:"+ configKey);
		// Bypasses the cache and returns the full mapping bean. The result can be null for an
		// unmapped key, whereas getPropertyValue returns the key itself.
		return configService.getConfigMapping(configKey);
	}

	
	@Override
	public List<AutomationAppOutputBean> getAutomationApps() {
		return configService.getAutomationApps();
		
	}

	@Override
	public AutomationAppOutputBean getAutomationApp(Integer appId) {
		return configService.getAutomationApp(appId);
		
	}
	
	@Override
	public boolean isTimeTrackingEnabled() {
		log.debug("Checking if TimeTrackingEnabled");
		// The comparison is exact and case-sensitive, so only "true" enables the flag. An unmapped
		// flag resolves to the key text and reads as disabled.
		String value = getPropertyValue("synapse.config.timetracking.flag");
		log.debug("Value from config:"+ value);
		if(value.equals("true")) {
			log.debug("Enabled");
			return true;
		} else {
			log.debug("Disabled");
			return false;
		}
	}
}
