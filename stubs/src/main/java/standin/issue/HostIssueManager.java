// Stands in for the host's issue store: issues by id and key (PROJECT-N), create, update with change history,
// delete, labels; each change publishes an IssueEvent.
package standin.issue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.index.IssueIndexingService;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.label.LabelManager;
import com.atlassian.jira.issue.label.LabelUtil;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;

import standin.host.HostContext;

@SuppressWarnings({"rawtypes", "unchecked"})
public class HostIssueManager implements IssueManager, IssueFactory, IssueIndexingService, LabelManager, LabelUtil {
    /** Status and priority of a new issue that names none. */
    static final String INITIAL_STATUS = "Open";
    static final String DEFAULT_PRIORITY = "Medium";

    private final HostContext ctx;
    private final HostConstants constants;
    private final HostFields fields;
    private final HostHistory history;
    private final Map<Long, HostIssue> issues = new LinkedHashMap<>();
    private final Map<Long, Long> lastNumbers = new HashMap<>();
    private long nextIssueId = 10000;
    private long nextLabelId = 10000;

    public HostIssueManager(HostContext ctx, HostConstants constants, HostFields fields, HostHistory history) {
        this.ctx = ctx;
        this.constants = constants;
        this.fields = fields;
        this.history = history;
    }

    HostConstants constants() {
        return constants;
    }

    // --- reading

    @Override
    public MutableIssue getIssue() {
        return new HostIssue(this);
    }

    @Override
    public synchronized MutableIssue getIssueObject(Long id) {
        HostIssue stored = id == null ? null : issues.get(id);
        return stored == null ? null : stored.copy();
    }

    @Override
    public synchronized MutableIssue getIssueObject(String key) {
        for (HostIssue stored : issues.values()) {
            // Only the current key matches, so a key the issue had before it moved to another
            // project finds nothing here, unlike Jira, where this method also resolves previous
            // keys.
            if (stored.key.equals(key)) {
                return stored.copy();
            }
        }
        return null;
    }

    @Override
    public MutableIssue getIssueByCurrentKey(String key) {
        return getIssueObject(key);
    }

    @Override
    public synchronized MutableIssue getIssueByKeyIgnoreCase(String key) {
        for (HostIssue stored : issues.values()) {
            if (stored.key.equalsIgnoreCase(key)) {
                return stored.copy();
            }
        }
        return null;
    }

    @Override
    public List<Issue> getIssueObjects(Collection<Long> ids) {
        List<Issue> found = new ArrayList<>();
        if (ids != null) {
            for (Long id : ids) {
                Issue issue = getIssueObject(id);
                if (issue != null) {
                    found.add(issue);
                }
            }
        }
        return found;
    }

    @Override
    public synchronized Collection<Long> getIssueIdsForProject(Long projectId) {
        List<Long> ids = new ArrayList<>();
        for (HostIssue stored : issues.values()) {
            if (Objects.equals(stored.getProjectId(), projectId)) {
                ids.add(stored.id);
            }
        }
        return ids;
    }

    @Override
    public boolean isEditable(Issue issue) {
        // In this stub an issue counts as editable just when it is in the store; Jira also refuses
        // editing when the workflow step of the issue's status is marked as not editable.
        return issue != null && issue.getId() != null && getIssueObject(issue.getId()) != null;
    }

    @Override
    public boolean isEditable(Issue issue, ApplicationUser user) {
        PermissionManager permissions = ctx.get(PermissionManager.class);
        return isEditable(issue) && (permissions == null || permissions.hasPermission(ProjectPermissions.EDIT_ISSUES, issue, user));
    }

    // --- writing

    /** Stores a new issue: next id, key PROJECT-N, initial status, default priority; publishes "issue created". */
    @Override
    public Issue createIssueObject(ApplicationUser remoteUser, Issue issue) throws CreateException {
        if (issue == null || issue.getProjectObject() == null) {
            throw new CreateException("The issue has no project.");
        }
        if (issue.getIssueType() == null) {
            throw new CreateException("The issue has no issue type.");
        }
        if (issue.getSummary() == null || issue.getSummary().trim().isEmpty()) {
            throw new CreateException("You must specify a summary of the issue.");
        }
        HostIssue stored = new HostIssue(this);
        copyFields(issue, stored);
        Timestamp now = new Timestamp(System.currentTimeMillis());
        synchronized (this) {
            stored.id = nextIssueId++;
            stored.key = nextKey(stored);
            stored.created = issue.getCreated() != null ? issue.getCreated() : now;
            stored.updated = now;
            if (stored.status == null) {
                // The status is looked up by the fixed name Open and the priority by the fixed
                // name Medium, whereas Jira takes the initial status from the project's workflow
                // and the default priority from its configuration.
                stored.status = (Status) constants.getIssueConstantByName(ConstantsManager.CONSTANT_TYPE.STATUS.getType(), INITIAL_STATUS);
            }
            if (stored.priority == null) {
                stored.priority = (Priority) constants.getIssueConstantByName(ConstantsManager.CONSTANT_TYPE.PRIORITY.getType(), DEFAULT_PRIORITY);
            }
            if (stored.reporter == null) {
                stored.reporter = remoteUser;
            }
            stored.labels = labels(stored.id, names(issue.getLabels()));
            issues.put(stored.id, stored);
        }
        if (issue instanceof HostIssue) {
            for (Map.Entry<CustomField, Object> e : ((HostIssue) issue).customFieldValues.entrySet()) {
                if (e.getKey().getCustomFieldType() != null) {
                    e.getKey().getCustomFieldType().updateValue(e.getKey(), stored.copy(), e.getValue());
                }
            }
            ((HostIssue) issue).customFieldValues.clear();
        }
        Issue created = getIssueObject(stored.id);
        publish(created, remoteUser, EventType.ISSUE_CREATED_ID);
        return created;
    }

    /**
     * Writes the issue's fields and custom field values, records what changed as one change group and publishes the
     * option's event ("issue moved" when the project changed: the issue then gets a key of its new project).
     */
    @Override
    public Issue updateIssue(ApplicationUser user, MutableIssue issue, EventDispatchOption eventDispatchOption, boolean sendMail) {
        HostIssue old = (HostIssue) getIssueObject(issue.getId());
        if (old == null) {
            throw new IllegalArgumentException("No issue with the id " + issue.getId());
        }
        List<ChangeItemBean> items = changes(old, issue);
        boolean moved = !Objects.equals(old.getProjectId(), issue.getProjectId());
        if (issue instanceof HostIssue) {
            Map<CustomField, Object> values = ((HostIssue) issue).customFieldValues;
            for (Map.Entry<CustomField, Object> e : values.entrySet()) {
                CustomField cf = e.getKey();
                Object before = cf.getValue(old);
                if (!Objects.equals(before, e.getValue()) && cf.getCustomFieldType() != null) {
                    cf.getCustomFieldType().updateValue(cf, old, e.getValue());
                    items.add(new ChangeItemBean("custom", cf.getName(), null, text(before), null, text(e.getValue())));
                }
            }
            values.clear();
        }
        synchronized (this) {
            HostIssue stored = issues.get(old.id);
            copyFields(issue, stored);
            if (moved) {
                stored.key = nextKey(stored);
                items.add(new ChangeItemBean("jira", "Key", null, old.key, null, stored.key));
            }
            relabel(stored, issue.getLabels());
            stored.updated = new Timestamp(System.currentTimeMillis());
        }
        history.record(old.id, user, items);
        Issue updated = getIssueObject(old.id);
        if (eventDispatchOption != null && eventDispatchOption.isEventBeingSent()) {
            // The sendMail argument is never read and the event carries an empty parameter map,
            // whereas Jira passes the flag on with the event to decide whether mail goes out.
            publish(updated, user, moved ? EventType.ISSUE_MOVED_ID : eventDispatchOption.getEventTypeId());
        }
        return updated;
    }

    /** Writes the fields and custom field values as they are: no change history, no event. */
    void store(HostIssue issue) {
        synchronized (this) {
            HostIssue stored = issue.id == null ? null : issues.get(issue.id);
            if (stored == null) {
                throw new IllegalStateException("The issue is not stored yet: " + issue.getSummary());
            }
            copyFields(issue, stored);
            relabel(stored, issue.getLabels());
        }
        for (Map.Entry<CustomField, Object> e : issue.customFieldValues.entrySet()) {
            if (e.getKey().getCustomFieldType() != null) {
                e.getKey().getCustomFieldType().updateValue(e.getKey(), issue, e.getValue());
            }
        }
        issue.customFieldValues.clear();
    }

    /** Removes the issue and publishes "issue deleted" (for the host's own pages and tests). */
    public void deleteIssue(ApplicationUser user, Issue issue, EventDispatchOption eventDispatchOption, boolean sendMail) {
        Issue removed;
        synchronized (this) {
            // Only the issue itself leaves the store: the change history and attachments kept in
            // HostHistory stay, and the issue's sub-tasks and links are not removed, unlike Jira's
            // deleteIssue, which removes them as well.
            HostIssue stored = issue == null || issue.getId() == null ? null : issues.remove(issue.getId());
            removed = stored == null ? null : stored.copy();
        }
        if (removed != null && (eventDispatchOption == null || eventDispatchOption.isEventBeingSent())) {
            publish(removed, user, EventType.ISSUE_DELETED_ID);
        }
    }

    /** Nothing to index: searches read the store directly. */
    @Override
    public void reIndex(Issue issue) {
    }

    // --- labels

    @Override
    public Set<Label> setLabels(ApplicationUser remoteUser, Long issueId, Set<String> labels, boolean sendNotification,
            boolean causeChangeNotification) {
        Set<Label> before;
        Set<Label> after;
        synchronized (this) {
            HostIssue stored = issues.get(issueId);
            if (stored == null) {
                throw new IllegalArgumentException("No issue with the id " + issueId);
            }
            before = stored.labels;
            after = labels(issueId, labels);
            stored.labels = after;
            stored.updated = new Timestamp(System.currentTimeMillis());
        }
        // The sendNotification argument is ignored in this stub; only causeChangeNotification
        // decides whether an "issue updated" event is published.
        labelsChanged(remoteUser, issueId, "jira", "labels", before, after, causeChangeNotification);
        return new LinkedHashSet<>(after);
    }

    /** The labels of a labels custom field. */
    @Override
    public Set<Label> setLabels(ApplicationUser remoteUser, Long issueId, Long customFieldId, Set<String> labels,
            boolean sendNotification, boolean causeChangeNotification) {
        HostCustomField field = (HostCustomField) fields.getCustomFieldObject("customfield_" + customFieldId);
        Issue issue = getIssueObject(issueId);
        if (field == null || issue == null) {
            throw new IllegalArgumentException("No custom field " + customFieldId + " or issue " + issueId);
        }
        Object old = field.storedValue(issue);
        Set<Label> before = old instanceof Set ? (Set<Label>) old : new LinkedHashSet<>();
        Set<Label> after;
        synchronized (this) {
            after = labels(issueId, labels);
        }
        field.storeValue(issue, after.isEmpty() ? null : after);
        labelsChanged(remoteUser, issueId, "custom", field.getName(), before, after, causeChangeNotification);
        return new LinkedHashSet<>(after);
    }

    private void labelsChanged(ApplicationUser user, Long issueId, String fieldType, String field, Set<Label> before,
            Set<Label> after, boolean notify) {
        if (names(before).equals(names(after))) {
            return;
        }
        List<ChangeItemBean> items = new ArrayList<>();
        items.add(new ChangeItemBean(fieldType, field, null, String.join(" ", names(before)), null, String.join(" ", names(after))));
        history.record(issueId, user, items);
        if (notify) {
            publish(getIssueObject(issueId), user, EventType.ISSUE_UPDATED_ID);
        }
    }

    /** Keeps the stored labels (and their ids) unless the names changed. */
    private void relabel(HostIssue stored, Set<Label> wanted) {
        if (!names(stored.labels).equals(names(wanted))) {
            stored.labels = labels(stored.id, names(wanted));
        }
    }

    private Set<Label> labels(Long issueId, Collection<String> names) {
        Set<Label> result = new LinkedHashSet<>();
        if (names != null) {
            for (String name : names) {
                if (name != null && !name.trim().isEmpty()) {
                    result.add(new Label(nextLabelId++, issueId, name.trim()));
                }
            }
        }
        return result;
    }

    private static Set<String> names(Collection<Label> labels) {
        Set<String> names = new LinkedHashSet<>();
        if (labels != null) {
            for (Label l : labels) {
                names.add(l.getLabel());
            }
        }
        return names;
    }

    // --- helpers

    private String nextKey(HostIssue issue) {
        Long n = lastNumbers.merge(issue.getProjectId(), 1L, Long::sum);
        return issue.getProjectObject().getKey() + "-" + n;
    }

    private static void copyFields(Issue from, HostIssue to) {
        to.project = from.getProjectObject();
        to.issueType = from.getIssueType();
        to.status = from.getStatus();
        to.priority = from.getPriority();
        to.resolution = from.getResolution();
        to.assignee = from.getAssignee();
        to.reporter = from.getReporter();
        to.summary = from.getSummary();
        to.description = from.getDescription();
        to.environment = from.getEnvironment();
        to.dueDate = from.getDueDate();
        to.resolutionDate = from.getResolutionDate();
        to.components = new ArrayList<>(from.getComponents() == null ? new ArrayList<>() : from.getComponents());
        to.fixVersions = new ArrayList<>(from.getFixVersions() == null ? new ArrayList<>() : from.getFixVersions());
        to.affectedVersions = new ArrayList<>(from.getAffectedVersions() == null ? new ArrayList<>() : from.getAffectedVersions());
    }

    /** The changed system fields, with the field names the host's change history uses. */
    private static List<ChangeItemBean> changes(HostIssue old, Issue now) {
        List<ChangeItemBean> items = new ArrayList<>();
        text(items, "summary", old.getSummary(), now.getSummary());
        text(items, "description", old.getDescription(), now.getDescription());
        text(items, "environment", old.getEnvironment(), now.getEnvironment());
        constant(items, "issuetype", old.getIssueType(), now.getIssueType());
        constant(items, "status", old.getStatus(), now.getStatus());
        constant(items, "priority", old.getPriority(), now.getPriority());
        constant(items, "resolution", old.getResolution(), now.getResolution());
        user(items, "assignee", old.getAssignee(), now.getAssignee());
        user(items, "reporter", old.getReporter(), now.getReporter());
        text(items, "duedate", text(old.getDueDate()), text(now.getDueDate()));
        text(items, "resolutiondate", text(old.getResolutionDate()), text(now.getResolutionDate()));
        if (!Objects.equals(old.getProjectId(), now.getProjectId())) {
            items.add(new ChangeItemBean("jira", "project", text(old.getProjectId()), old.getProjectObject().getName(),
                    text(now.getProjectId()), now.getProjectObject() == null ? null : now.getProjectObject().getName()));
        }
        members(items, "Component", old.getComponents(), now.getComponents());
        members(items, "Fix Version", old.getFixVersions(), now.getFixVersions());
        members(items, "Version", old.getAffectedVersions(), now.getAffectedVersions());
        Set<String> before = names(old.getLabels());
        Set<String> after = names(now.getLabels());
        if (!before.equals(after)) {
            items.add(new ChangeItemBean("jira", "labels", null, String.join(" ", before), null, String.join(" ", after)));
        }
        return items;
    }

    private static void text(List<ChangeItemBean> items, String field, String before, String after) {
        if (!Objects.equals(before, after)) {
            items.add(new ChangeItemBean("jira", field, null, before, null, after));
        }
    }

    private static void constant(List<ChangeItemBean> items, String field, IssueConstant before, IssueConstant after) {
        if (!Objects.equals(before == null ? null : before.getId(), after == null ? null : after.getId())) {
            items.add(new ChangeItemBean("jira", field, before == null ? null : before.getId(), before == null ? null : before.getName(),
                    after == null ? null : after.getId(), after == null ? null : after.getName()));
        }
    }

    private static void user(List<ChangeItemBean> items, String field, ApplicationUser before, ApplicationUser after) {
        String b = before == null ? null : before.getKey();
        String a = after == null ? null : after.getKey();
        if (!Objects.equals(b, a)) {
            items.add(new ChangeItemBean("jira", field, b, before == null ? null : before.getDisplayName(), a,
                    after == null ? null : after.getDisplayName()));
        }
    }

    /** One item per removed and per added component or version, as the host records them. */
    private static void members(List<ChangeItemBean> items, String field, Collection<?> before, Collection<?> after) {
        for (Object o : before) {
            if (!after.contains(o)) {
                items.add(new ChangeItemBean("jira", field, memberId(o), o.toString(), null, null));
            }
        }
        for (Object o : after) {
            if (!before.contains(o)) {
                items.add(new ChangeItemBean("jira", field, null, null, memberId(o), o.toString()));
            }
        }
    }

    private static String memberId(Object o) {
        if (o instanceof com.atlassian.jira.project.version.Version) {
            return text(((com.atlassian.jira.project.version.Version) o).getId());
        }
        if (o instanceof com.atlassian.jira.bc.project.component.ProjectComponent) {
            return text(((com.atlassian.jira.bc.project.component.ProjectComponent) o).getId());
        }
        return null;
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }

    private void publish(Issue issue, ApplicationUser user, Long eventTypeId) {
        EventPublisher publisher = ctx.get(EventPublisher.class);
        if (publisher != null && issue != null) {
            publisher.publish(new IssueEvent(issue, new HashMap<String, Object>(), user, eventTypeId));
        }
    }
}
