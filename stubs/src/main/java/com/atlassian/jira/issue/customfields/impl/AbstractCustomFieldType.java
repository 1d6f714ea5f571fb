// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.plugin.customfield.CustomFieldTypeModuleDescriptor;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host's AbstractCustomFieldType (the issue-tracker host is served by no registry).
 * The host's loader hands each type its module descriptor and display name through {@link #init}.
 */
public abstract class AbstractCustomFieldType<T, S> implements CustomFieldType<T, S> {
    private CustomFieldTypeModuleDescriptor descriptor;
    private String name;

    public interface Visitor<X> {
        X visit(AbstractCustomFieldType customFieldType);
    }

    public void init(CustomFieldTypeModuleDescriptor descriptor, String name) {
        this.descriptor = descriptor;
        this.name = name;
    }

    @Override
    public CustomFieldTypeModuleDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public String getKey() {
        return descriptor == null ? null : descriptor.getCompleteKey();
    }

    @Override
    public String getName() {
        return name == null ? getClass().getSimpleName() : name;
    }

    /** Converts a stored string to the single value object. */
    public abstract S getSingularObjectFromString(String string) throws FieldValidationException;

    /** Converts a single value object to the string that is stored. */
    public abstract String getStringFromSingularObject(S singularObject);

    /** A fresh, modifiable map that subclasses fill for the field's view. */
    @Override
    public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
        return new HashMap<String, Object>();
    }
}
