// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.issue;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import org.ofbiz.core.entity.GenericValue;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Set;

/** Stand-in for the host's Issue (the issue-tracker host is served by no registry). */
public interface Issue {
    Long getId();
    String getKey();
    Long getProjectId();
    Project getProjectObject();
    String getIssueTypeId();
    IssueType getIssueType();
    Status getStatus();
    Priority getPriority();
    Resolution getResolution();
    Resolution getResolutionObject();
    ApplicationUser getAssignee();
    String getAssigneeId();
    ApplicationUser getReporter();
    String getReporterId();
    String getSummary();
    String getDescription();
    String getEnvironment();
    Timestamp getCreated();
    Timestamp getUpdated();
    Timestamp getDueDate();
    Timestamp getResolutionDate();
    Collection<ProjectComponent> getComponents();
    Collection<ProjectComponent> getComponentObjects();
    Collection<Version> getFixVersions();
    Collection<Version> getAffectedVersions();
    Set<Label> getLabels();
    GenericValue getSecurityLevel();
    Long getSecurityLevelId();
    Object getCustomFieldValue(CustomField customField);
    GenericValue getGenericValue();
    IssueRenderContext getIssueRenderContext();
}
