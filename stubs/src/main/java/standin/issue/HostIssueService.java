// Stands in for the host's issue service: validating and cloning an issue (the clone runs as a task of the task manager).
package standin.issue;

import java.nio.file.Files;
import java.util.Map;
import java.util.Optional;

import org.apache.log4j.Logger;

import com.atlassian.jira.bc.issue.CloneIssueCommand;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.customfields.impl.CalculatedCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.task.TaskManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

import standin.host.HostContext;

public class HostIssueService implements IssueService {
    private static final Logger log = Logger.getLogger(HostIssueService.class);

    private final HostContext ctx;
    private final HostIssueManager issues;
    private final HostFields fields;
    private final HostHistory history;

    public HostIssueService(HostContext ctx, HostIssueManager issues, HostFields fields, HostHistory history) {
        this.ctx = ctx;
        this.issues = issues;
        this.fields = fields;
        this.history = history;
    }

    @Override
    public CloneValidationResult validateClone(ApplicationUser user, Issue issue, String summary, boolean attachments,
            boolean subTasks, boolean links, Map<CustomField, Optional<Boolean>> cloneOptionSelections) {
        ErrorCollection errors = new SimpleErrorCollection();
        if (issue == null || issue.getId() == null || issues.getIssueObject(issue.getId()) == null) {
            errors.addErrorMessage("The issue to clone does not exist.");
        } else {
            PermissionManager permissions = ctx.get(PermissionManager.class);
            if (permissions != null && !permissions.hasPermission(ProjectPermissions.CREATE_ISSUES, issue.getProjectObject(), user)) {
                errors.addErrorMessage("You do not have permission to create issues in this project.");
            }
        }
        if (summary == null || summary.trim().isEmpty()) {
            errors.addError("summary", "You must specify a summary of the issue.");
        }
        return new CloneValidationResult(errors, user, issue, summary, attachments, subTasks, links, cloneOptionSelections);
    }

    @Override
    public AsynchronousTaskResult clone(ApplicationUser user, CloneValidationResult cloneValidationResult) {
        if (cloneValidationResult == null || !cloneValidationResult.isValid()) {
            return new AsynchronousTaskResult(cloneValidationResult == null ? new SimpleErrorCollection()
                    : cloneValidationResult.getErrorCollection(), null);
        }
        Long taskId = ctx.get(TaskManager.class).submitTask(new Command(user, cloneValidationResult));
        return new AsynchronousTaskResult(new SimpleErrorCollection(), taskId);
    }

    /** Creates the copy: same fields and stored custom field values, new summary, initial status; optionally the attachments. */
    private final class Command implements CloneIssueCommand {
        private final ApplicationUser user;
        private final CloneValidationResult request;

        Command(ApplicationUser user, CloneValidationResult request) {
            this.user = user;
            this.request = request;
        }

        @Override
        public CloneIssueResult call() {
            try {
                Issue original = issues.getIssueObject(request.getOriginalIssue().getId());
                MutableIssue copy = issues.getIssue();
                copy.setProjectObject(original.getProjectObject());
                copy.setIssueType(original.getIssueType());
                copy.setSummary(request.getSummary());
                copy.setDescription(original.getDescription());
                copy.setEnvironment(original.getEnvironment());
                copy.setPriority(original.getPriority());
                copy.setAssignee(original.getAssignee());
                copy.setReporter(original.getReporter() != null ? original.getReporter() : user);
                copy.setDueDate(original.getDueDate());
                copy.setComponent(original.getComponents());
                copy.setFixVersions(original.getFixVersions());
                copy.setAffectedVersions(original.getAffectedVersions());
                copy.setLabels(original.getLabels());
                Map<CustomField, Optional<Boolean>> selections = request.getCloneOptionSelections();
                for (CustomField cf : fields.getCustomFieldObjects(original.getProjectId(), original.getIssueTypeId())) {
                    Optional<Boolean> selected = selections == null ? null : selections.get(cf);
                    if (cf.getCustomFieldType() instanceof CalculatedCFType || selected != null && !selected.orElse(true)) {
                        continue;
                    }
                    Object value = cf.getValue(original);
                    if (value != null) {
                        copy.setCustomFieldValue(cf, value);
                    }
                }
                // The request's sub-task and link options are never read, so the clone gets
                // neither sub-tasks nor links, whereas Jira's clone copies them when asked.
                Issue created = issues.createIssueObject(user, copy);
                if (request.isCloneAttachments()) {
                    for (Attachment a : history.getAttachments(original)) {
                        HostHistory.HostAttachment attachment = (HostHistory.HostAttachment) a;
                        history.createAttachment(created, a.getFilename(), Files.readAllBytes(attachment.getFile().toPath()), user);
                    }
                }
                return new CloneIssueResult(created.getKey(), true);
            } catch (Exception e) {
                log.warn("Clone of " + request.getOriginalIssue() + " failed: " + e.getMessage(), e);
                return new CloneIssueResult(null, false);
            }
        }
    }
}
