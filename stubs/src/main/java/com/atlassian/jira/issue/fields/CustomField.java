// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.config.FieldConfig;

/** Stand-in for the host's CustomField (the issue-tracker host is served by no registry). */
public interface CustomField extends NavigableField, OrderableField {
    Long getIdAsLong();
    String getFieldName();
    CustomFieldType getCustomFieldType();
    FieldConfig getRelevantConfig(IssueContext issueContext);
    Object getValue(Issue issue);
}
