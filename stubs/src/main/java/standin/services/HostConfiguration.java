// Stands in for the host's configuration: application properties, entity property sets, managed items, field visibility.
package standin.services;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItem;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.memory.MemoryPropertySet;

public class HostConfiguration implements ApplicationProperties, JiraPropertySetFactory, ManagedConfigurationItemService,
        FieldVisibilityManager {
    private final Map<String, String> properties = new ConcurrentHashMap<>();
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, PropertySet> propertySets = new ConcurrentHashMap<>();

    public HostConfiguration(String baseUrl) {
        defaults.put(APKeys.JIRA_BASEURL, baseUrl);
        defaults.put("jira.issue.actions.order", "asc"); // the order of comments and history on issue pages
        properties.putAll(defaults);
    }

    @Override
    public String getString(String key) {
        return key == null ? null : properties.get(key);
    }

    @Override
    public String getDefaultBackedString(String key) {
        String value = getString(key);
        return value != null ? value : defaults.get(key);
    }

    @Override
    public void setString(String key, String value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    @Override
    public PropertySet buildCachingPropertySet(String entityName, Long entityId) {
        // Property sets live only in memory, one per entity name and id, so their values are gone
        // when the process ends. The host keeps these sets in its database.
        return propertySets.computeIfAbsent(entityName + ":" + entityId, k -> {
            MemoryPropertySet set = new MemoryPropertySet();
            set.init(new HashMap<>(), new HashMap<>());
            return set;
        });
    }

    /** No configuration item is managed here. */
    @Override
    public ManagedConfigurationItem getManagedCustomField(com.atlassian.jira.issue.fields.CustomField customField) {
        return null;
    }

    @Override
    public void removeManagedConfigurationItem(ManagedConfigurationItem item) {
    }

    /** Every field is visible. */
    @Override
    public boolean isFieldHidden(String fieldId, Issue issue) {
        // The host hides fields according to each project's field configuration. This stub never
        // consults one.
        return false;
    }

    @Override
    public boolean isFieldHidden(Long projectId, String fieldId, String issueTypeId) {
        return false;
    }
}
