// Stands in for the host's custom field: its configuration scope, its options' configuration and its values per issue.
package standin.issue;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;

import standin.host.HostModuleDescriptor;
import webwork.action.Action;

@SuppressWarnings({"rawtypes", "unchecked"})
public class HostCustomField implements CustomField {
    private final Long id;
    private final String name;
    private final String description;
    private final CustomFieldType type;
    private final CustomFieldSearcher searcher;
    /** Empty: every issue type (or project). */
    private final Set<String> issueTypeIds;
    private final Set<Long> projectIds;
    private final Config config;
    private final Map<Long, Object> values = new HashMap<>();

    HostCustomField(Long id, String name, String description, CustomFieldType type, CustomFieldSearcher searcher,
            Set<String> issueTypeIds, Set<Long> projectIds) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.type = type;
        this.searcher = searcher;
        this.issueTypeIds = new LinkedHashSet<>(issueTypeIds);
        this.projectIds = new LinkedHashSet<>(projectIds);
        this.config = new Config(id, this);
    }

    /** Whether the field is configured for issues of that project and type (null: any). */
    public boolean appliesTo(Long projectId, String issueTypeId) {
        return (projectId == null || projectIds.isEmpty() || projectIds.contains(projectId))
                && (issueTypeId == null || issueTypeIds.isEmpty() || issueTypeIds.contains(issueTypeId));
    }

    /** The value stored for the issue, for the host's own (non-calculated) field types. */
    public synchronized Object storedValue(Issue issue) {
        return issue == null || issue.getId() == null ? null : values.get(issue.getId());
    }

    public synchronized void storeValue(Issue issue, Object value) {
        if (issue != null && issue.getId() != null) {
            if (value == null) {
                values.remove(issue.getId());
            } else {
                values.put(issue.getId(), value);
            }
        }
    }

    public String getDescription() {
        return description;
    }

    public CustomFieldSearcher getCustomFieldSearcher() {
        return searcher;
    }

    @Override
    public String getId() {
        return "customfield_" + id;
    }

    @Override
    public Long getIdAsLong() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getFieldName() {
        return name;
    }

    @Override
    public String getColumnCssClass() {
        return getId();
    }

    @Override
    public CustomFieldType getCustomFieldType() {
        return type;
    }

    @Override
    public FieldConfig getRelevantConfig(IssueContext issueContext) {
        if (issueContext == null || appliesTo(issueContext.getProjectId(), issueContext.getIssueTypeId())) {
            return config;
        }
        return null;
    }

    /** The type answers the value: calculated types compute it, the host's own types read it from this field. */
    @Override
    public Object getValue(Issue issue) {
        return type == null ? storedValue(issue) : type.getValueFromIssue(this, issue);
    }

    /** The type's "view" template when its module has one, else the value as escaped text. */
    @Override
    public String getViewHtml(FieldLayoutItem fieldLayoutItem, Action action, Issue issue) {
        Object value = issue == null ? null : issue.getCustomFieldValue(this);
        if (type != null && type.getDescriptor() instanceof HostModuleDescriptor && type.getDescriptor().isViewTemplateExists()) {
            // The host gives field views its default parameters (i18n, baseurl...) under the type's own.
            Map<String, Object> params = new HashMap<>(ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams());
            params.putAll(type.getVelocityParameters(issue, this, fieldLayoutItem));
            params.put("customField", this);
            params.put("issue", issue);
            params.put("value", value);
            params.put("fieldLayoutItem", fieldLayoutItem);
            params.put("action", action);
            return ((HostModuleDescriptor) type.getDescriptor()).getHtml("view", params);
        }
        return value == null ? "" : StringEscapeUtils.escapeHtml(String.valueOf(value));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HostCustomField && id.equals(((HostCustomField) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }

    /** The field's single configuration (one scope per field here); options hang on it. */
    public static final class Config implements FieldConfig {
        private final Long id;
        private final HostCustomField field;

        Config(Long id, HostCustomField field) {
            this.id = id;
            this.field = field;
        }

        public Long getId() {
            return id;
        }

        public CustomField getCustomField() {
            return field;
        }

        @Override
        public String toString() {
            return "FieldConfig[" + field.getId() + "]";
        }
    }
}
