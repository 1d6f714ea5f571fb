package com.zalviria.synapse.manager.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.zalviria.synapse.ao.AutomationApp;
import com.zalviria.synapse.ao.ConfigMap;
import com.zalviria.synapse.ao.Permission;
import com.zalviria.synapse.bean.AutomationAppOutputBean;
import com.zalviria.synapse.bean.ConfigMapInputBean;
import com.zalviria.synapse.bean.ConfigMapOutputBean;
import com.zalviria.synapse.bean.PermissionEntityInputBean;
import com.zalviria.synapse.bean.PermissionEntityOutputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.manager.BeanUtil;
import com.zalviria.synapse.manager.ConfigManager;
import com.zalviria.synapse.util.crypt.CryptUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.log4j.Logger;

/**
 * This manager provides the following features,
 * 
 * <p>CRUD operations on {@link ConfigMap}
 * <p>CRUD opearions on {@link Permission}
 * <p>CRUD operations on {@link AutomationApp}
 * <p>Flush synapse cache
 *
 */
public class DefaultConfigManager implements ConfigManager {
    private static final Logger log = Logger.getLogger(DefaultConfigManager.class);
    private final ActiveObjects activeObjects;

    public DefaultConfigManager(ActiveObjects activeObjects, BeanUtil beanUtil) {
        this.activeObjects = activeObjects;
    }

    /**
     * Save or update given {@link ConfigMap}.
     * 
     * @param configMapBean
     * @return {@link ConfigMapOutputBean} object
     */
    private ConfigMapOutputBean addConfig(ConfigMapInputBean configMapBean) {
        // A null bean returns null, so the list version puts a null entry in its result rather
        // than skipping it.
        log.debug("Adding/Updateing Configuration:" + configMapBean);
        if (configMapBean == null) {
            return null;
        }
        // Upsert keyed on KEY. If several rows share the key, only the first one found is updated
        // and the others stay as they are.
        ConfigMap configMap = getConfigMapEntity(configMapBean.getKey());
        if (configMap != null) {
            log.debug("Config entry found, updating data : " + configMapBean.getKey());
            configMap.setKey(configMapBean.getKey());
            configMap.setValue(configMapBean.getValue());
            configMap.setType(configMapBean.getType());
            configMap.save();
        } else {
            log.debug("Creating Config entry : " + configMapBean.getKey());
            // A new row gets KEY, VALUE and TYPE at insert time in a single create call.
            configMap = activeObjects.create(ConfigMap.class, 
                                      new DBParam("KEY", configMapBean.getKey()),
                                      new DBParam("VALUE", configMapBean.getValue()),
                                      new DBParam("TYPE", configMapBean.getType()));
        }
        return new ConfigMapOutputBean(configMap);
    }

    /**
     * Save or update given list of {@link ConfigMap}s.
     * 
     * @param configMapBeans
     *            {@link ConfigMapInputBean} List
     * @return {@link ConfigMapOutputBean} List
     */
    @Override
    public List<ConfigMapOutputBean> addConfig(List<ConfigMapInputBean> configMapBeans) {
        log.debug("Adding/Updating Configuration :" + configMapBeans);
        // Null or empty input returns null, not an empty list, and the cache is not flushed.
        if (configMapBeans == null || configMapBeans.size() == 0) {
            return null;
        }
        List<ConfigMapOutputBean> result = new ArrayList<ConfigMapOutputBean>();
        log.debug("Creating Config entries : " + configMapBeans);
        for (ConfigMapInputBean bean : configMapBeans) {
            ConfigMapOutputBean mapBean = addConfig(bean);
            result.add(mapBean);
        }
        // The cache is flushed once after the whole batch rather than after each entry, so cached
        // configuration picks up the saved values.
        flushSynapseCache();
        return result;
    }

    /**
     * Flush cache
     * 
     */
    private void flushSynapseCache() {
        // The component is looked up on every call. When it is absent, the flush is skipped with
        // only a debug log, and the database changes still stand.
        final SynapseConfig synapseConfig = (SynapseConfig) ComponentAccessor
                .getOSGiComponentInstanceOfType(com.zalviria.synapse.core.config.SynapseConfig.class);
        if (synapseConfig != null) {
            log.debug("Flushing cache");
            synapseConfig.flushConfigCache();
        } else {
            log.debug("Unable to flush cache");
        }
    }

    /**
     * Retrieve all {@link ConfigMap}s from database, grouped by key.
     */
    @Override
    public Map<String, List<ConfigMapOutputBean>> getConfigMappings() {
        // Several rows may share a key, so each key maps to a list. For example, two rows with key
        // A give {A=[a1, a2]} and one row with key B gives {B=[b1]}.
        final ConfigMap[] configs = activeObjects.find(ConfigMap.class, Query.select());
        Map<String, List<ConfigMapOutputBean>> configMapBeans = new HashMap<String, List<ConfigMapOutputBean>>();
        List<ConfigMapOutputBean> configMaps = null;
        if (configs != null) {
            for (ConfigMap map : configs) {
                ConfigMapOutputBean configMapBean = new ConfigMapOutputBean(map);
                configMaps = configMapBeans.get(map.getKey());
                if (configMaps == null) {
                    configMaps = new ArrayList<ConfigMapOutputBean>();
                    configMapBeans.put(map.getKey(), configMaps);
                }
                configMaps.add(configMapBean);
            }
        }
        return configMapBeans;
    }

    /**
     * Retrieve {@link ConfigMap} based on given key.
     * 
     * @param key
     */
    @Override
    public ConfigMapOutputBean getConfigMapping(String key) {
        log.debug("Retrieving ConfigMapBean for the key :" + key);
        // When several rows share the key, only the first one found is returned.
        ConfigMap configMap = getConfigMapEntity(key);
        if (configMap != null) {
            ConfigMapOutputBean configMapBean = new ConfigMapOutputBean(configMap);
            log.debug("Returning config map bean :" + configMapBean);
            return configMapBean;
        }
        return null;
    }

    /**
     * Retrieve {@link ConfigMap} based on given key.
     * 
     * @param key
     */
    private ConfigMap getConfigMapEntity(String key) {
        log.debug("Retrieving config map entity for key:" + key);
        final ConfigMap[] configMappings = activeObjects.find(ConfigMap.class,
                Query.select().where("KEY = ?", key));
        if (configMappings != null && configMappings.length > 0) {
            return configMappings[0];
        } else {
            log.debug("No record found, returning NULL");
            return null;
        }
    }

    /**
     * Remove {@link ConfigMap} for given key.
     * 
     * @param key
     */
    @Override
    public boolean deleteConfigMapping(String key) {
        // Every row with the key is removed, not only the first. The result is true even when
        // nothing matched.
        final ConfigMap[] configMappings = activeObjects.find(ConfigMap.class,
                Query.select().where("KEY = ?", key));
        if (configMappings != null) {
            for (ConfigMap map : configMappings) {
                activeObjects.delete(map);
            }
        }
        return true;
    }

    /**
     * This method retrieves all {@link ConfigMap}s from AO.
     * 
     * @return {@link ConfigMapOutputBean} list
     */
    @Override
    public List<ConfigMapOutputBean> getAllConfigurations() {
        List<ConfigMapOutputBean> configs = new ArrayList<ConfigMapOutputBean>();
        ConfigMap[] configMappings = activeObjects.find(ConfigMap.class,
                Query.select());
        if (configMappings != null && configMappings.length > 0) {
            for (ConfigMap configMap : configMappings) {
                ConfigMapOutputBean configMapBean = new ConfigMapOutputBean(configMap);
                configs.add(configMapBean);
            }
        }
        return configs;
    }

    /**
     * Save or update given {@link PermissionEntityInputBean}
     * 
     * @param permissionBean
     */
    @Override
    public void updatePermission(PermissionEntityInputBean permissionBean) {
        log.debug("Updating permission : " + permissionBean);
        // A permission row is identified by the PERMISSION and ROLE pair. Only the first matching
        // row is updated; a new row is created when none matches.
        final Permission[] permissions = activeObjects
                .find(Permission.class, Query.select().where("PERMISSION = ? AND ROLE = ?",
                        permissionBean.getPermission(), permissionBean.getRole()));
        if (permissions != null && permissions.length > 0) {
            Permission permission = permissions[0];
            permission.setConfigured(permissionBean.isConfigured());
            permission.save();
        } else {
            activeObjects
                    .create(Permission.class,
                            new DBParam[] { new DBParam("PERMISSION", permissionBean.getPermission()),
                                    new DBParam("ROLE", permissionBean.getRole()),
                                    new DBParam("CONFIGURED", permissionBean.isConfigured()) });
        }
        // The cache is flushed on both the update path and the create path.
        flushSynapseCache();
    }

    /**
     * Retrieves all the permissions available.
     */
    @Override
    public List<PermissionEntityOutputBean> getPermissions() {
        log.debug("Retrieves all the configured permissions");
        Permission[] permissions = activeObjects.find(Permission.class);
        List<PermissionEntityOutputBean> permissionBeanList = new ArrayList<PermissionEntityOutputBean>();
        if (permissions != null && permissions.length > 0) {
            for (Permission permission : permissions) {
                permissionBeanList.add(new PermissionEntityOutputBean(permission));
            }
        }
        return permissionBeanList;
    }

    /**
     * Retrieve the configuration info for the passed in application name
     * 
     * @param appName
     */
    @Override
    public AutomationAppOutputBean getAutomationApp(String appName) {
        log.debug("Retrieving AutomationApp by name:" + appName);
        // When several apps share the name, the first row the query returns is used.
        AutomationApp[] automationApps = activeObjects.find(AutomationApp.class,
                Query.select().where("APP_NAME = ?", appName));
        if (automationApps != null && automationApps.length > 0) {
            AutomationAppOutputBean appBean = new AutomationAppOutputBean(automationApps[0]);
            log.debug("Returning :" + appBean);
            return appBean;
        }
        return null;
    }

    /**
     * Retrieve the configuration info for the passed in application Id
     * 
     * @param appId
     */
    @Override
    public AutomationAppOutputBean getAutomationApp(Integer appId) {
        log.debug("Retrieving AutomationApp by Id:" + appId);
        AutomationApp automationApp = getAutomationAppEntity(appId);
        if (automationApp != null) {
            AutomationAppOutputBean appBean = new AutomationAppOutputBean(automationApp);
            log.debug("Returning :" + appBean);
            return appBean;
        }
        return null;
    }
    
    /**
     * Retrieve the {@link AutomationApp} by id.
     * 
     * @param appId Id of the {@link AutomationApp}
     * @return {@link AutomationApp}
     */
    private AutomationApp getAutomationAppEntity(Integer appId) {
        // Returns null for an unknown id, and every caller in this class checks for that.
        return activeObjects.get(AutomationApp.class, appId);
    }

    /**
     * Retrieve all external applications configuration info.
     * 
     * @return {@link AutomationAppOutputBean} list
     */
    @Override
    public List<AutomationAppOutputBean> getAutomationApps() {
        log.debug("Retrieving all Automation apps");
        AutomationApp[] apps = activeObjects.find(AutomationApp.class);
        List<AutomationAppOutputBean> appBeans = new ArrayList<AutomationAppOutputBean>();
        if(apps != null && apps.length > 0) {
            for (AutomationApp automationApp : apps) {
                AutomationAppOutputBean appBean = new AutomationAppOutputBean(automationApp);
                appBeans.add(appBean);
            }
        }
        log.debug("Returning Apps :" + appBeans);
        return appBeans;
    }

    /**
     * Save the configuration info to the database, unless an application with the same name
     * exists. The password is encrypted before saving it.
     * 
     * @param appType
     *            The type of the application
     * @param appName
     *            The name of the application
     * @param baseUrl
     *            The base url of the application
     * @param extAppUserName
     *            The user name used for integration with the external system
     * @param password
     *            The password for the external application
     * 
     */
    @Override
    public void createAutomationApp(String appType, String appName, String baseUrl,
            String extAppUserName, String password) {
        log.debug("Creating AutomationApp:" + appName);
        // When the name is already taken, nothing is created and the caller gets no signal, since
        // the method returns nothing.
        if (getAutomationApp(appName) == null) {
            // The password is stored only in its CryptUtil.crypt form and the base URL without a
            // trailing slash, the same as on the update path.
            activeObjects.create(AutomationApp.class,
                    new DBParam[] { 
                    new DBParam("APP_TYPE", appType), 
                    new DBParam("APP_NAME", appName),
                    new DBParam("BASE_URL", truncateTrailingSlash(baseUrl)),
                    new DBParam("USER_NAME", extAppUserName), 
                    new DBParam("PASSWORD", CryptUtil.crypt(password))});
            log.debug("Successfully created!");
        }
    }
    
    /**
     * Removes a single trailing slash only: "a/b/" becomes "a/b" and "a/b//" becomes "a/b/". Null
     * is returned unchanged.
     */
    private String truncateTrailingSlash(String url) {
        if (url != null && url.endsWith("/")) {
            return url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * Update the configuration info of the application with the given id. The password is
     * encrypted before saving it.
     * 
     * @param id
     *              id of updating app
     * @param appType
     *              The type of the application
     * @param appName
     *              The name of the application
     * @param baseUrl
     *              The base url of the application
     * @param extAppUserName
     *              The user name used for integration with the external system
     * @param password
     *              The password for the external application
     * 
     */
    @Override
    public void updateAutomationApp(Integer id, String appType, String appName, String baseUrl,
            String extAppUserName, String password) {
        log.debug("Updating AutomationApp:" + appName);
        AutomationApp app = getAutomationAppEntity(id);
        // An unknown id is ignored without error.
        if (app != null) {
            // Every field is overwritten and the given password is encrypted again. Callers must
            // therefore pass the plain password, not the stored encrypted value.
            app.setAppName(appName);
            app.setAppType(appType);
            app.setBaseUrl(truncateTrailingSlash(baseUrl));
            app.setUserName(extAppUserName);
            app.setPassword(CryptUtil.crypt(password));
            app.save();
            log.debug("Successfully updated!");
        }
    }

    @Override
    public void deleteAutomationApp(Integer appId) {
        log.debug("Deleting automationApp:" + appId);
        final AutomationApp app = getAutomationAppEntity(appId);
        // Deleting an unknown id does nothing.
        if(app != null) {
            activeObjects.delete(app);
            log.debug("Successfully deleted!");
        }
    }
}
