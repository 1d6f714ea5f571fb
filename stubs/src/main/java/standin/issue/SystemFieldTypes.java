// Stands in for the host's own custom field types (text, select, date, user...): values kept on the field per issue.
package standin.issue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.AbstractCustomFieldType;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.DateCFType;
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType;
import com.atlassian.jira.issue.customfields.impl.TextAreaCFType;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.plugin.customfield.CustomFieldTypeModuleDescriptor;

@SuppressWarnings("rawtypes")
public final class SystemFieldTypes {
    public static final String PLUGIN_KEY = "com.atlassian.jira.plugin.system.customfieldtypes";

    private SystemFieldTypes() {
    }

    /** One instance of each of the host's own field types, keyed by complete key. */
    static List<CustomFieldType> all() {
        List<CustomFieldType> types = new ArrayList<>();
        for (String key : new String[] { "textfield", "url", "float", "select", "multiselect", "radiobuttons",
                "multicheckboxes", "userpicker", "multiuserpicker", "grouppicker", "multigrouppicker", "labels" }) {
            types.add(init(new Plain(), key));
        }
        types.add(init(new TextArea(), "textarea"));
        types.add(init(new Cascading(), "cascadingselect"));
        types.add(init(new DatePicker(), "datepicker"));
        types.add(init(new DateTime(), "datetime"));
        return types;
    }

    private static CustomFieldType init(AbstractCustomFieldType type, String key) {
        type.init(new Descriptor(key, type.getClass()), key);
        return type;
    }

    /**
     * Values live on the field object itself. A field that is not a HostCustomField always reads
     * as null and silently drops writes, whereas the host keeps custom field values per issue in
     * its database for every custom field.
     */
    private static Object stored(CustomField field, Issue issue) {
        return field instanceof HostCustomField ? ((HostCustomField) field).storedValue(issue) : null;
    }

    private static void store(CustomField field, Issue issue, Object value) {
        if (field instanceof HostCustomField) {
            ((HostCustomField) field).storeValue(issue, value);
        }
    }

    static final class Plain extends AbstractCustomFieldType<Object, Object> {
        @Override
        public Object getValueFromIssue(CustomField field, Issue issue) {
            return stored(field, issue);
        }

        @Override
        public void updateValue(CustomField field, Issue issue, Object value) {
            store(field, issue, value);
        }

        @Override
        public Object getSingularObjectFromString(String string) {
            return string;
        }

        @Override
        public String getStringFromSingularObject(Object singularObject) {
            return singularObject == null ? null : singularObject.toString();
        }
    }

    static final class TextArea extends TextAreaCFType {
        @Override
        public String getValueFromIssue(CustomField field, Issue issue) {
            Object value = stored(field, issue);
            return value == null ? null : value.toString();
        }

        @Override
        public void updateValue(CustomField field, Issue issue, String value) {
            store(field, issue, value);
        }
    }

    static final class Cascading extends CascadingSelectCFType {
        @Override
        @SuppressWarnings("unchecked")
        public Map<String, Option> getValueFromIssue(CustomField field, Issue issue) {
            return (Map<String, Option>) stored(field, issue);
        }

        @Override
        public void updateValue(CustomField field, Issue issue, Map<String, Option> value) {
            store(field, issue, value);
        }

        /**
         * This stub always returns null. The host's cascading select type instead looks up the
         * option that the given text names.
         */
        @Override
        public Option getSingularObjectFromString(String string) {
            return null;
        }

        @Override
        public String getStringFromSingularObject(Option singularObject) {
            return singularObject == null ? null : singularObject.getValue();
        }
    }

    static final class DatePicker extends DateCFType {
        @Override
        public Date getValueFromIssue(CustomField field, Issue issue) {
            return (Date) stored(field, issue);
        }

        @Override
        public void updateValue(CustomField field, Issue issue, Date value) {
            store(field, issue, value);
        }

        /**
         * Only yyyy-[m]m-[d]d text parses here; other text makes java.sql.Date.valueOf throw
         * IllegalArgumentException. The host reads the text in its configured date picker format.
         */
        @Override
        public Date getSingularObjectFromString(String string) {
            return string == null || string.isEmpty() ? null : java.sql.Date.valueOf(string);
        }

        @Override
        public String getStringFromSingularObject(Date singularObject) {
            return singularObject == null ? null : new java.sql.Date(singularObject.getTime()).toString();
        }
    }

    static final class DateTime extends DateTimeCFType {
        @Override
        public Date getValueFromIssue(CustomField field, Issue issue) {
            return (Date) stored(field, issue);
        }

        @Override
        public void updateValue(CustomField field, Issue issue, Date value) {
            store(field, issue, value);
        }

        /**
         * Only JDBC timestamp text parses here, such as 2024-05-01 10:00:00; other text makes
         * java.sql.Timestamp.valueOf throw IllegalArgumentException. The host reads the text in
         * its configured date-time picker format.
         */
        @Override
        public Date getSingularObjectFromString(String string) {
            return string == null || string.isEmpty() ? null : java.sql.Timestamp.valueOf(string);
        }

        @Override
        public String getStringFromSingularObject(Date singularObject) {
            return singularObject == null ? null : new java.sql.Timestamp(singularObject.getTime()).toString();
        }
    }

    /** The module descriptor of a host field type. */
    static final class Descriptor implements CustomFieldTypeModuleDescriptor {
        private final String key;
        private final Class<CustomFieldType> moduleClass;

        @SuppressWarnings("unchecked")
        Descriptor(String key, Class<?> moduleClass) {
            this.key = key;
            this.moduleClass = (Class<CustomFieldType>) moduleClass;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getCompleteKey() {
            return PLUGIN_KEY + ":" + key;
        }

        @Override
        public Class<CustomFieldType> getModuleClass() {
            return moduleClass;
        }

        /**
         * This stub always returns false. The host's descriptor reports whether the field type
         * actually defines a view template.
         */
        @Override
        public boolean isViewTemplateExists() {
            return false;
        }
    }
}
