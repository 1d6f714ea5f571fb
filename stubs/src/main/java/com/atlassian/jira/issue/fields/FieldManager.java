// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Set;

/** Stand-in for the host's FieldManager (the issue-tracker host is served by no registry). */
public interface FieldManager {
    Field getField(String id);
    OrderableField getOrderableField(String id);
    boolean isCustomField(Field field);
    Set<NavigableField> getAvailableNavigableFields(ApplicationUser remoteUser) throws FieldException;
    Set<NavigableField> getAvailableNavigableFieldsWithScope(ApplicationUser remoteUser) throws FieldException;
    Set<CustomField> getAvailableCustomFields(ApplicationUser remoteUser, Issue issue) throws FieldException;
}
