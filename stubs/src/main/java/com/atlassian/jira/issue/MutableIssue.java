// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.issue;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Set;

/** Stand-in for the host's MutableIssue (the issue-tracker host is served by no registry). */
public interface MutableIssue extends Issue {
    void setSummary(String summary);
    void setDescription(String description);
    void setEnvironment(String environment);
    void setProjectObject(Project project);
    void setIssueType(IssueType issueType);
    void setIssueTypeId(String issueTypeId);
    void setStatusId(String statusId);
    void setPriorityId(String priorityId);
    void setResolutionId(String resolutionId);
    void setStatus(Status status);
    void setStatusObject(Status status);
    void setPriority(Priority priority);
    void setResolution(Resolution resolution);
    void setResolutionObject(Resolution resolution);
    void setResolutionDate(Timestamp resolutionDate);
    void setAssignee(ApplicationUser assignee);
    void setReporter(ApplicationUser reporter);
    void setDueDate(Timestamp dueDate);
    void setUpdated(Timestamp updated);
    void setComponent(Collection<ProjectComponent> components);
    void setFixVersions(Collection<Version> versions);
    void setAffectedVersions(Collection<Version> versions);
    void setLabels(Set<Label> labels);
    void setCustomFieldValue(CustomField customField, Object value);
    /** Writes the changed fields back to the host's store. */
    void store();
}
