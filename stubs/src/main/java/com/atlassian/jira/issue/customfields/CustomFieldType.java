// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.plugin.customfield.CustomFieldTypeModuleDescriptor;

import java.util.Map;

/** Stand-in for the host's CustomFieldType (the issue-tracker host is served by no registry). */
public interface CustomFieldType<T, S> {
    /** The complete module key, "plugin-key:module-key". */
    String getKey();
    String getName();
    CustomFieldTypeModuleDescriptor getDescriptor();
    T getValueFromIssue(CustomField field, Issue issue);
    void updateValue(CustomField field, Issue issue, T value);
    Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem);
}
