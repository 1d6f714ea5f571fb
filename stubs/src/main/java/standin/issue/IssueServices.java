// Stands in for the host's issue, project and field services: creates them, registers them, loads the seed data.
package standin.issue;

import java.io.File;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.issue.history.ChangeLogUtils;
import com.atlassian.jira.issue.index.IssueIndexingService;
import com.atlassian.jira.issue.label.LabelManager;
import com.atlassian.jira.issue.label.LabelUtil;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;

import standin.host.HostContext;

public final class IssueServices {
    private IssueServices() {
    }

    /** After the platform services: registers every issue, project and field service, then loads the seed data. */
    public static void install(HostContext ctx) {
        HostConstants constants = new HostConstants();
        ctx.register(ConstantsManager.class, constants);
        ctx.register(IssueTypeManager.class, constants);

        HostProjects projects = new HostProjects(constants);
        ctx.register(ProjectManager.class, projects);
        ctx.register(VersionManager.class, projects);
        ctx.register(ProjectComponentManager.class, projects);
        ctx.register(IssueTypeSchemeManager.class, projects);
        ctx.register(IssueSecurityLevelManager.class, projects);

        HostFields fields = new HostFields();
        ctx.register(CustomFieldManager.class, fields);
        ctx.register(FieldManager.class, fields);
        ctx.register(OptionsManager.class, fields);
        ctx.register(IssueTypeScreenSchemeManager.class, fields);
        ctx.register(FieldScreenRendererFactory.class, fields);
        fields.setTypeListener((key, type) -> Seed.pluginField(fields, constants, key, type));

        HostHistory history = new HostHistory(new File(ctx.home(), "attachments"));
        ctx.register(ChangeHistoryManager.class, history);
        ctx.register(CommentManager.class, history);
        ctx.register(AttachmentManager.class, history);
        ctx.register(AttachmentPathManager.class, history);
        ChangeLogUtils.setRecorder(history);

        HostIssueManager issues = new HostIssueManager(ctx, constants, fields, history);
        ctx.register(IssueManager.class, issues);
        ctx.register(IssueFactory.class, issues);
        ctx.register(IssueIndexingService.class, issues);
        ctx.register(LabelManager.class, issues);
        ctx.register(LabelUtil.class, issues);

        HostIssueService issueService = new HostIssueService(ctx, issues, fields, history);
        ctx.register(IssueService.class, issueService);

        Seed.load(ctx, constants, projects, issues, history);
    }
}
