// Stands in for the host's fields: system fields, custom fields and their types and options, the field screens.
package standin.issue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;

import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFieldConstants;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderer;
import com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory;
import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.operation.IssueOperation;
import com.atlassian.jira.user.ApplicationUser;

import webwork.action.Action;

@SuppressWarnings("rawtypes")
public class HostFields implements CustomFieldManager, FieldManager, OptionsManager, IssueTypeScreenSchemeManager,
        FieldScreenRendererFactory {
    private final Map<String, SystemField> systemFields = new LinkedHashMap<>();
    private final Map<Long, HostCustomField> customFields = new LinkedHashMap<>();
    private final Map<String, CustomFieldType> types = new LinkedHashMap<>();
    private final Map<String, CustomFieldSearcher> searchers = new LinkedHashMap<>();
    private final Map<FieldConfig, List<HostOption>> options = new LinkedHashMap<>();
    private final Map<Long, HostOption> optionsById = new LinkedHashMap<>();
    private long nextFieldId = 10000;
    private long nextOptionId = 10000;
    /** Called with each type the loader adds (the seed's fields of the plug-in's types). */
    private java.util.function.BiConsumer<String, CustomFieldType> typeListener;

    public HostFields() {
        String[][] fields = { { IssueFieldConstants.ISSUE_KEY, "Key" }, { IssueFieldConstants.SUMMARY, "Summary" },
                { IssueFieldConstants.ISSUE_TYPE, "Issue Type" }, { IssueFieldConstants.STATUS, "Status" },
                { IssueFieldConstants.PRIORITY, "Priority" }, { IssueFieldConstants.RESOLUTION, "Resolution" },
                { IssueFieldConstants.ASSIGNEE, "Assignee" }, { "reporter", "Reporter" },
                { IssueFieldConstants.COMPONENTS, "Component/s" }, { IssueFieldConstants.AFFECTED_VERSIONS, "Affects Version/s" },
                { IssueFieldConstants.FIX_FOR_VERSIONS, "Fix Version/s" }, { IssueFieldConstants.LABELS, "Labels" },
                { IssueFieldConstants.DESCRIPTION, "Description" }, { "environment", "Environment" },
                { "created", "Created" }, { "updated", "Updated" }, { "duedate", "Due Date" },
                { "resolutiondate", "Resolved" }, { IssueFieldConstants.SECURITY, "Security Level" } };
        for (String[] f : fields) {
            systemFields.put(f[0], new SystemField(f[0], f[1]));
        }
        for (CustomFieldType type : SystemFieldTypes.all()) {
            types.put(type.getKey(), type);
        }
    }

    /** For the loader: a custom field type of the plug-in's descriptor, under its complete module key. */
    public void addCustomFieldType(String completeKey, CustomFieldType<?, ?> type) {
        java.util.function.BiConsumer<String, CustomFieldType> listener;
        synchronized (this) {
            types.put(completeKey, type);
            listener = typeListener;
        }
        if (listener != null) {
            listener.accept(completeKey, type);
        }
    }

    void setTypeListener(java.util.function.BiConsumer<String, CustomFieldType> listener) {
        this.typeListener = listener;
    }

    // --- CustomFieldManager

    @Override
    public synchronized CustomField getCustomFieldObject(String id) {
        if (id == null || !id.startsWith("customfield_")) {
            return null;
        }
        try {
            return customFields.get(Long.valueOf(id.substring("customfield_".length())));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public synchronized List<CustomField> getCustomFieldObjects() {
        return new ArrayList<>(customFields.values());
    }

    @Override
    public synchronized List<CustomField> getCustomFieldObjects(Long projectId, String issueTypeId) {
        List<CustomField> found = new ArrayList<>();
        for (HostCustomField f : customFields.values()) {
            if (f.appliesTo(projectId, issueTypeId)) {
                found.add(f);
            }
        }
        return found;
    }

    @Override
    public synchronized Collection<CustomField> getCustomFieldObjectsByName(String name) {
        List<CustomField> found = new ArrayList<>();
        for (HostCustomField f : customFields.values()) {
            if (f.getName().equals(name)) {
                found.add(f);
            }
        }
        return found;
    }

    @Override
    public synchronized void removeCustomField(CustomField customField) throws RemoveException {
        if (customField == null || customFields.remove(customField.getIdAsLong()) == null) {
            throw new RemoveException("No such custom field: " + customField);
        }
        FieldConfig config = ((HostCustomField) customField).getRelevantConfig(null);
        for (HostOption o : options.getOrDefault(config, Collections.emptyList())) {
            optionsById.remove(o.getOptionId());
        }
        options.remove(config);
    }

    @Override
    public synchronized CustomFieldType getCustomFieldType(String key) {
        return types.get(key);
    }

    /** The host's searchers do no work here (searches read the store), so any key answers a searcher of that key. */
    @Override
    public synchronized CustomFieldSearcher getCustomFieldSearcher(String key) {
        // Any non-null key gets a searcher here. It is made on the first request and reused after
        // that. Jira returns null for a key that names no installed searcher module.
        return key == null ? null : searchers.computeIfAbsent(key, Searcher::new);
    }

    @Override
    public synchronized CustomField createCustomField(String fieldName, String description, CustomFieldType fieldType,
            CustomFieldSearcher customFieldSearcher, List<JiraContextNode> contexts, List<IssueType> issueTypes) {
        Set<String> typeIds = new LinkedHashSet<>();
        if (issueTypes != null && !issueTypes.contains(null)) {
            for (IssueType t : issueTypes) {
                typeIds.add(t.getId());
            }
        }
        Set<Long> projectIds = new LinkedHashSet<>();
        if (contexts != null) {
            for (JiraContextNode c : contexts) {
                if (c == null || c.getProjectId() == null) {
                    projectIds.clear();
                    break;
                }
                projectIds.add(c.getProjectId());
            }
        }
        HostCustomField field = new HostCustomField(nextFieldId++, fieldName, description, fieldType, customFieldSearcher,
                typeIds, projectIds);
        customFields.put(field.getIdAsLong(), field);
        return field;
    }

    // --- FieldManager

    @Override
    public Field getField(String id) {
        SystemField system = systemFields.get(id);
        return system != null ? system : getCustomFieldObject(id);
    }

    @Override
    public OrderableField getOrderableField(String id) {
        Field field = getField(id);
        return field instanceof OrderableField ? (OrderableField) field : null;
    }

    @Override
    public boolean isCustomField(Field field) {
        return field instanceof CustomField;
    }

    @Override
    public Set<NavigableField> getAvailableNavigableFields(ApplicationUser remoteUser) {
        // The user argument is ignored, so every system field and every custom field is returned.
        // Jira limits the set to the fields that user can see.
        Set<NavigableField> fields = new LinkedHashSet<>(systemFields.values());
        fields.addAll(getCustomFieldObjects());
        return fields;
    }

    @Override
    public Set<NavigableField> getAvailableNavigableFieldsWithScope(ApplicationUser remoteUser) {
        return getAvailableNavigableFields(remoteUser);
    }

    /** The custom fields configured for the issue's project and type (all when the issue has neither). */
    @Override
    public Set<CustomField> getAvailableCustomFields(ApplicationUser remoteUser, Issue issue) {
        return new LinkedHashSet<>(issue == null ? getCustomFieldObjects()
                : getCustomFieldObjects(issue.getProjectId(), issue.getIssueTypeId()));
    }

    // --- OptionsManager

    /** The top-level options of the configuration, in sequence order; empty for none. */
    @Override
    public synchronized Options getOptions(FieldConfig fieldConfig) {
        HostOptions result = new HostOptions();
        result.addAll(options.getOrDefault(fieldConfig, Collections.emptyList()));
        result.sort(Comparator.comparing(o -> ((HostOption) o).sequence));
        return result;
    }

    @Override
    public synchronized Option createOption(FieldConfig fieldConfig, Long parentOptionId, Long sequence, String value) {
        HostOption parent = parentOptionId == null ? null : optionsById.get(parentOptionId);
        HostOption option = new HostOption(nextOptionId++, value, sequence == null ? 0 : sequence, parent);
        optionsById.put(option.getOptionId(), option);
        if (parent != null) {
            parent.children.add(option);
            parent.children.sort(Comparator.comparing(o -> ((HostOption) o).sequence));
        } else {
            options.computeIfAbsent(fieldConfig, c -> new ArrayList<>()).add(option);
        }
        return option;
    }

    // --- Screens: one view screen with one tab holding the system fields and the issue's custom fields

    @Override
    public FieldScreenScheme getFieldScreenScheme(Issue issue) {
        // The issue is read only for its custom fields, and the operation is ignored. Every
        // operation gets the same single screen with one tab, built anew on each call. In Jira, a
        // screen scheme maps each operation to its own configured screen.
        return operation -> {
            List<FieldScreenLayoutItem> items = new ArrayList<>();
            for (SystemField f : systemFields.values()) {
                items.add(() -> f);
            }
            for (CustomField f : getAvailableCustomFields(null, issue)) {
                items.add(() -> f);
            }
            FieldScreenTab tab = new ScreenTab("Field Tab", items);
            List<FieldScreenTab> tabs = Collections.singletonList(tab);
            return (FieldScreen) () -> tabs;
        };
    }

    @Override
    public FieldScreenRenderer getFieldScreenRenderer(Issue issue, IssueOperation issueOperation) {
        // The issue and the operation are ignored, and every field gets a layout item, even a
        // field on no screen. Jira's renderer builds its layout from the issue's screen for that
        // operation and gives null for a field that screen does not hold.
        return orderableField -> () -> new LayoutItem(orderableField);
    }

    private static final class ScreenTab implements FieldScreenTab {
        private final String name;
        private final List<FieldScreenLayoutItem> items;

        ScreenTab(String name, List<FieldScreenLayoutItem> items) {
            this.name = name;
            this.items = items;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public List<FieldScreenLayoutItem> getFieldScreenLayoutItems() {
            return items;
        }
    }

    /** A field's place in the layout: never required, never hidden. */
    public static final class LayoutItem implements FieldLayoutItem {
        private final OrderableField field;

        LayoutItem(OrderableField field) {
            this.field = field;
        }

        public OrderableField getOrderableField() {
            return field;
        }
    }

    /** A searcher of the host: only its key. */
    private static final class Searcher implements CustomFieldSearcher {
        private final String key;

        Searcher(String key) {
            this.key = key;
        }

        @Override
        public String toString() {
            return key;
        }
    }

    public static final class HostOptions extends ArrayList<Option> implements Options {
    }

    public static final class HostOption implements Option {
        private final Long id;
        private final String value;
        private final long sequence;
        private final HostOption parent;
        private final List<Option> children = new ArrayList<>();

        HostOption(Long id, String value, long sequence, HostOption parent) {
            this.id = id;
            this.value = value;
            this.sequence = sequence;
            this.parent = parent;
        }

        @Override
        public Long getOptionId() {
            return id;
        }

        @Override
        public String getValue() {
            return value;
        }

        @Override
        public List<Option> getChildOptions() {
            return new ArrayList<>(children);
        }

        public Option getParentOption() {
            return parent;
        }

        public Long getSequence() {
            return sequence;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof HostOption && id.equals(((HostOption) o).id);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(id);
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /** A system field: its id is also its column's CSS class; its view is the issue's value as text. */
    public static final class SystemField implements NavigableField, OrderableField {
        private final String id;
        private final String name;

        SystemField(String id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getColumnCssClass() {
            return id;
        }

        @Override
        public String getViewHtml(FieldLayoutItem fieldLayoutItem, Action action, Issue issue) {
            Object value = issue == null ? null : value(issue);
            return value == null ? "" : StringEscapeUtils.escapeHtml(value.toString()).replace("\n", "<br/>");
        }

        private Object value(Issue issue) {
            switch (id) {
                case IssueFieldConstants.ISSUE_KEY: return issue.getKey();
                case IssueFieldConstants.SUMMARY: return issue.getSummary();
                case IssueFieldConstants.ISSUE_TYPE: return issue.getIssueType();
                case IssueFieldConstants.STATUS: return issue.getStatus();
                case IssueFieldConstants.PRIORITY: return issue.getPriority();
                case IssueFieldConstants.RESOLUTION: return issue.getResolution();
                case IssueFieldConstants.ASSIGNEE: return issue.getAssignee() == null ? null : issue.getAssignee().getDisplayName();
                case "reporter": return issue.getReporter() == null ? null : issue.getReporter().getDisplayName();
                case IssueFieldConstants.COMPONENTS: return join(issue.getComponents());
                case IssueFieldConstants.AFFECTED_VERSIONS: return join(issue.getAffectedVersions());
                case IssueFieldConstants.FIX_FOR_VERSIONS: return join(issue.getFixVersions());
                case IssueFieldConstants.LABELS: return join(issue.getLabels());
                case IssueFieldConstants.DESCRIPTION: return issue.getDescription();
                case "environment": return issue.getEnvironment();
                case "created": return issue.getCreated();
                case "updated": return issue.getUpdated();
                case "duedate": return issue.getDueDate();
                case "resolutiondate": return issue.getResolutionDate();
                // The security field is listed as a system field but has no case here, so its view
                // is always empty. Jira shows the issue's security level.
                default: return null;
            }
        }

        private static String join(Collection<?> values) {
            StringBuilder b = new StringBuilder();
            for (Object v : values) {
                b.append(b.length() == 0 ? "" : ", ").append(v);
            }
            return b.length() == 0 ? null : b.toString();
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
