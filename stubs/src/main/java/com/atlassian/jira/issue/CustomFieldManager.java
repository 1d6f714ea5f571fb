// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.issue;

import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;

import java.util.Collection;
import java.util.List;

/** Stand-in for the host's CustomFieldManager (the issue-tracker host is served by no registry). */
public interface CustomFieldManager {
    /** By id, "customfield_10000". */
    CustomField getCustomFieldObject(String id);
    List<CustomField> getCustomFieldObjects();
    List<CustomField> getCustomFieldObjects(Long projectId, String issueTypeId);
    Collection<CustomField> getCustomFieldObjectsByName(String name);
    void removeCustomField(CustomField customField) throws RemoveException;
    /** By the type's complete module key. */
    CustomFieldType getCustomFieldType(String key);
    CustomFieldSearcher getCustomFieldSearcher(String key);
    CustomField createCustomField(String fieldName, String description, CustomFieldType fieldType, CustomFieldSearcher customFieldSearcher,
            List<JiraContextNode> contexts, List<IssueType> issueTypes);
}
