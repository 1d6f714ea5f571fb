// Stands in for the host's issue object: one issue, as stored or as being edited (Issue and MutableIssue alike).
package standin.issue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.ofbiz.core.entity.GenericValue;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.MutableIssue;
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

// JSON answers that carry an issue leave out the database row and the render context (which points back at the issue)
@org.codehaus.jackson.annotate.JsonIgnoreProperties({ "genericValue", "issueRenderContext" })
public class HostIssue implements MutableIssue {
    private final HostIssueManager manager;
    Long id;
    String key;
    Project project;
    IssueType issueType;
    Status status;
    Priority priority;
    Resolution resolution;
    ApplicationUser assignee;
    ApplicationUser reporter;
    String summary;
    String description;
    String environment;
    Timestamp created;
    Timestamp updated;
    Timestamp dueDate;
    Timestamp resolutionDate;
    List<ProjectComponent> components = new ArrayList<>();
    List<Version> fixVersions = new ArrayList<>();
    List<Version> affectedVersions = new ArrayList<>();
    Set<Label> labels = new LinkedHashSet<>();
    /** Custom field values set on this object and not yet stored. */
    final Map<CustomField, Object> customFieldValues = new LinkedHashMap<>();

    HostIssue(HostIssueManager manager) {
        this.manager = manager;
    }

    /** A separate copy of the stored fields (custom field values set on this object are not copied). */
    HostIssue copy() {
        HostIssue c = new HostIssue(manager);
        c.id = id;
        c.key = key;
        c.project = project;
        c.issueType = issueType;
        c.status = status;
        c.priority = priority;
        c.resolution = resolution;
        c.assignee = assignee;
        c.reporter = reporter;
        c.summary = summary;
        c.description = description;
        c.environment = environment;
        c.created = created;
        c.updated = updated;
        c.dueDate = dueDate;
        c.resolutionDate = resolutionDate;
        c.components = new ArrayList<>(components);
        c.fixVersions = new ArrayList<>(fixVersions);
        c.affectedVersions = new ArrayList<>(affectedVersions);
        c.labels = new LinkedHashSet<>(labels);
        return c;
    }

    private IssueConstant constant(ConstantsManager.CONSTANT_TYPE type, String constantId) {
        return constantId == null ? null : manager.constants().getConstantObject(type.getType(), constantId);
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public Long getProjectId() {
        return project == null ? null : project.getId();
    }

    @Override
    public Project getProjectObject() {
        return project;
    }

    @Override
    public String getIssueTypeId() {
        return issueType == null ? null : issueType.getId();
    }

    @Override
    public IssueType getIssueType() {
        return issueType;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public Priority getPriority() {
        return priority;
    }

    @Override
    public Resolution getResolution() {
        return resolution;
    }

    @Override
    public Resolution getResolutionObject() {
        return resolution;
    }

    @Override
    public ApplicationUser getAssignee() {
        return assignee;
    }

    @Override
    public String getAssigneeId() {
        return assignee == null ? null : assignee.getKey();
    }

    @Override
    public ApplicationUser getReporter() {
        return reporter;
    }

    @Override
    public String getReporterId() {
        return reporter == null ? null : reporter.getKey();
    }

    @Override
    public String getSummary() {
        return summary;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getEnvironment() {
        return environment;
    }

    @Override
    public Timestamp getCreated() {
        return created;
    }

    @Override
    public Timestamp getUpdated() {
        return updated;
    }

    @Override
    public Timestamp getDueDate() {
        return dueDate;
    }

    @Override
    public Timestamp getResolutionDate() {
        return resolutionDate;
    }

    @Override
    public Collection<ProjectComponent> getComponents() {
        return new ArrayList<>(components);
    }

    @Override
    public Collection<ProjectComponent> getComponentObjects() {
        return getComponents();
    }

    @Override
    public Collection<Version> getFixVersions() {
        return new ArrayList<>(fixVersions);
    }

    @Override
    public Collection<Version> getAffectedVersions() {
        return new ArrayList<>(affectedVersions);
    }

    @Override
    public Set<Label> getLabels() {
        return new LinkedHashSet<>(labels);
    }

    /** No issue security levels in this host. */
    @Override
    public GenericValue getSecurityLevel() {
        return null;
    }

    /** No issue security levels in this host. */
    @Override
    public Long getSecurityLevelId() {
        return null;
    }

    @Override
    public Object getCustomFieldValue(CustomField customField) {
        if (customFieldValues.containsKey(customField)) {
            return customFieldValues.get(customField);
        }
        return customField == null ? null : customField.getValue(this);
    }

    @Override
    public GenericValue getGenericValue() {
        // A new GenericValue is built from the current fields on every call, so writing to it does
        // not change this issue. Jira's issue object keeps one backing value that its setters
        // update.
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("id", id);
        f.put("key", key);
        f.put("project", getProjectId());
        f.put("type", getIssueTypeId());
        f.put("summary", summary);
        f.put("description", description);
        f.put("environment", environment);
        f.put("status", status == null ? null : status.getId());
        f.put("priority", priority == null ? null : priority.getId());
        f.put("resolution", resolution == null ? null : resolution.getId());
        f.put("assignee", getAssigneeId());
        f.put("reporter", getReporterId());
        f.put("created", created);
        f.put("updated", updated);
        f.put("duedate", dueDate);
        f.put("resolutiondate", resolutionDate);
        return new GenericValue("Issue", f);
    }

    @Override
    public IssueRenderContext getIssueRenderContext() {
        return new IssueRenderContext(this);
    }

    @Override
    public void setSummary(String summary) {
        this.summary = summary;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    @Override
    public void setProjectObject(Project project) {
        this.project = project;
    }

    @Override
    public void setIssueType(IssueType issueType) {
        this.issueType = issueType;
    }

    @Override
    public void setIssueTypeId(String issueTypeId) {
        this.issueType = (IssueType) constant(ConstantsManager.CONSTANT_TYPE.ISSUE_TYPE, issueTypeId);
    }

    @Override
    public void setStatusId(String statusId) {
        this.status = (Status) constant(ConstantsManager.CONSTANT_TYPE.STATUS, statusId);
    }

    @Override
    public void setPriorityId(String priorityId) {
        this.priority = (Priority) constant(ConstantsManager.CONSTANT_TYPE.PRIORITY, priorityId);
    }

    @Override
    public void setResolutionId(String resolutionId) {
        this.resolution = (Resolution) constant(ConstantsManager.CONSTANT_TYPE.RESOLUTION, resolutionId);
    }

    @Override
    public void setStatus(Status status) {
        this.status = status;
    }

    @Override
    public void setStatusObject(Status status) {
        this.status = status;
    }

    @Override
    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    @Override
    public void setResolution(Resolution resolution) {
        this.resolution = resolution;
    }

    @Override
    public void setResolutionObject(Resolution resolution) {
        this.resolution = resolution;
    }

    @Override
    public void setResolutionDate(Timestamp resolutionDate) {
        this.resolutionDate = resolutionDate;
    }

    @Override
    public void setAssignee(ApplicationUser assignee) {
        this.assignee = assignee;
    }

    @Override
    public void setReporter(ApplicationUser reporter) {
        this.reporter = reporter;
    }

    @Override
    public void setDueDate(Timestamp dueDate) {
        this.dueDate = dueDate;
    }

    @Override
    public void setUpdated(Timestamp updated) {
        this.updated = updated;
    }

    @Override
    public void setComponent(Collection<ProjectComponent> components) {
        this.components = components == null ? new ArrayList<>() : new ArrayList<>(components);
    }

    @Override
    public void setFixVersions(Collection<Version> versions) {
        this.fixVersions = versions == null ? new ArrayList<>() : new ArrayList<>(versions);
    }

    @Override
    public void setAffectedVersions(Collection<Version> versions) {
        this.affectedVersions = versions == null ? new ArrayList<>() : new ArrayList<>(versions);
    }

    @Override
    public void setLabels(Set<Label> labels) {
        this.labels = labels == null ? new LinkedHashSet<>() : new LinkedHashSet<>(labels);
    }

    @Override
    public void setCustomFieldValue(CustomField customField, Object value) {
        customFieldValues.put(customField, value);
    }

    /** Writes the fields to the store as they are: no change history, no event. */
    @Override
    public void store() {
        manager.store(this);
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof HostIssue && id != null && id.equals(((HostIssue) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return key;
    }
}
