// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package org.ofbiz.core.entity;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the host's GenericValue (the issue-tracker host is served by no registry): one row of a host entity. */
public class GenericValue {
    private final String entityName;
    private final Map<String, Object> fields = new HashMap<String, Object>();

    public GenericValue(String entityName, Map<String, ?> fields) {
        this.entityName = entityName;
        if (fields != null) {
            this.fields.putAll(fields);
        }
    }

    public Object get(String name) {
        return fields.get(name);
    }

    public String getString(String name) {
        Object value = fields.get(name);
        return value == null ? null : value.toString();
    }

    public Long getLong(String name) {
        Object value = fields.get(name);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    public void set(String name, Object value) {
        fields.put(name, value);
    }

    @Override
    public String toString() {
        return entityName + fields;
    }
}
