// Stands in for the host's change history, comments and attachments of issues (attachment files in a folder).
package standin.issue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ofbiz.core.entity.GenericValue;

import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.history.ChangeLogUtils;
import com.atlassian.jira.user.ApplicationUser;

public class HostHistory implements ChangeHistoryManager, CommentManager, AttachmentManager, AttachmentPathManager,
        ChangeLogUtils.ChangeGroupRecorder {
    private final File attachmentRoot;
    /**
     * Change groups, comments and attachment records are kept only in these in-memory maps, so
     * they are gone when the process ends and only the attachment files stay on disk, whereas the
     * host keeps all of them in its database.
     */
    private final Map<Long, List<Group>> groups = new HashMap<>();
    private final Map<Long, List<HostComment>> comments = new HashMap<>();
    private final Map<Long, List<HostAttachment>> attachments = new HashMap<>();
    private long nextGroupId = 10000;
    private long nextCommentId = 10000;
    private long nextAttachmentId = 10000;

    public HostHistory(File attachmentRoot) {
        this.attachmentRoot = attachmentRoot;
        attachmentRoot.mkdirs();
    }

    // --- change history

    /** Stores one change group of the issue; nothing when there are no items. */
    public synchronized ChangeHistory record(Long issueId, ApplicationUser author, Collection<ChangeItemBean> items) {
        if (issueId == null || items == null || items.isEmpty()) {
            return null;
        }
        Group group = new Group(nextGroupId++, issueId, author, new Timestamp(System.currentTimeMillis()), new ArrayList<>(items));
        groups.computeIfAbsent(issueId, k -> new ArrayList<>()).add(group);
        return group;
    }

    /** The recorder behind ChangeLogUtils.createChangeGroup: the issue is the "id" of before (or after). */
    @Override
    public GenericValue record(ApplicationUser author, GenericValue before, GenericValue after, Collection<ChangeItemBean> changeItems) {
        GenericValue issue = before != null ? before : after;
        Group group = (Group) record(issue == null ? null : issue.getLong("id"), author, changeItems);
        if (group == null) {
            return null;
        }
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("id", group.id);
        f.put("issue", group.issueId);
        f.put("author", author == null ? null : author.getKey());
        f.put("created", group.created);
        return new GenericValue("ChangeGroup", f);
    }

    @Override
    public synchronized List<ChangeHistory> getChangeHistories(Issue issue) {
        return issue == null ? new ArrayList<>() : new ArrayList<>(groups.getOrDefault(issue.getId(), new ArrayList<>()));
    }

    @Override
    public List<ChangeHistory> getChangeHistoriesSince(Issue issue, Date since) {
        List<ChangeHistory> found = new ArrayList<>();
        for (ChangeHistory h : getChangeHistories(issue)) {
            if (since == null || !((Group) h).created.before(since)) {
                found.add(h);
            }
        }
        return found;
    }

    @Override
    public List<ChangeItemBean> getChangeItemsForField(Issue issue, String fieldName) {
        List<ChangeItemBean> found = new ArrayList<>();
        for (ChangeHistory h : getChangeHistories(issue)) {
            for (ChangeItemBean item : h.getChangeItemBeans()) {
                if (item.getField() != null && item.getField().equals(fieldName)) {
                    found.add(item);
                }
            }
        }
        return found;
    }

    // --- comments

    public synchronized Comment createComment(Issue issue, ApplicationUser author, String body) {
        HostComment comment = new HostComment(nextCommentId++, author, body, new Date());
        comments.computeIfAbsent(issue.getId(), k -> new ArrayList<>()).add(comment);
        return comment;
    }

    /** Every comment of the issue, oldest first (no comment visibility restrictions here). */
    @Override
    public synchronized List<Comment> getCommentsForUser(Issue issue, ApplicationUser user) {
        return issue == null ? new ArrayList<>() : new ArrayList<>(comments.getOrDefault(issue.getId(), new ArrayList<>()));
    }

    // --- attachments

    /** Writes the file under the attachment folder (PROJECT/ISSUE-KEY/id) and records it in the issue's history. */
    public Attachment createAttachment(Issue issue, String filename, byte[] content, ApplicationUser author) throws IOException {
        HostAttachment attachment;
        synchronized (this) {
            Long id = nextAttachmentId++;
            File dir = new File(new File(attachmentRoot, issue.getProjectObject().getKey()), issue.getKey());
            attachment = new HostAttachment(id, filename, author, new Timestamp(System.currentTimeMillis()),
                    new File(dir, String.valueOf(id)));
        }
        attachment.file.getParentFile().mkdirs();
        Files.write(attachment.file.toPath(), content);
        synchronized (this) {
            attachments.computeIfAbsent(issue.getId(), k -> new ArrayList<>()).add(attachment);
        }
        List<ChangeItemBean> items = new ArrayList<>();
        items.add(new ChangeItemBean("jira", "Attachment", null, null, String.valueOf(attachment.id), filename));
        record(issue.getId(), author, items);
        return attachment;
    }

    @Override
    public synchronized List<Attachment> getAttachments(Issue issue) {
        return issue == null ? new ArrayList<>() : new ArrayList<>(attachments.getOrDefault(issue.getId(), new ArrayList<>()));
    }

    @Override
    public String getAttachmentPath() {
        return attachmentRoot.getAbsolutePath();
    }

    public static final class Group implements ChangeHistory {
        private final Long id;
        private final Long issueId;
        private final ApplicationUser author;
        private final Timestamp created;
        private final List<ChangeItemBean> items;

        Group(Long id, Long issueId, ApplicationUser author, Timestamp created, List<ChangeItemBean> items) {
            this.id = id;
            this.issueId = issueId;
            this.author = author;
            this.created = created;
            this.items = items;
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public Timestamp getTimePerformed() {
            return created;
        }

        @Override
        public ApplicationUser getAuthorObject() {
            return author;
        }

        @Override
        public List<ChangeItemBean> getChangeItemBeans() {
            return new ArrayList<>(items);
        }
    }

    public static final class HostComment implements Comment {
        private final Long id;
        private final ApplicationUser author;
        private final String body;
        private final Date created;

        HostComment(Long id, ApplicationUser author, String body, Date created) {
            this.id = id;
            this.author = author;
            this.body = body;
            this.created = created;
        }

        public Long getId() {
            return id;
        }

        @Override
        public String getBody() {
            return body;
        }

        @Override
        public ApplicationUser getAuthorApplicationUser() {
            return author;
        }

        @Override
        public Date getCreated() {
            return created;
        }
    }

    public static final class HostAttachment implements Attachment {
        private final Long id;
        private final String filename;
        private final ApplicationUser author;
        private final Timestamp created;
        private final File file;

        HostAttachment(Long id, String filename, ApplicationUser author, Timestamp created, File file) {
            this.id = id;
            this.filename = filename;
            this.author = author;
            this.created = created;
            this.file = file;
        }

        public Long getId() {
            return id;
        }

        @Override
        public String getFilename() {
            return filename;
        }

        public ApplicationUser getAuthorObject() {
            return author;
        }

        public Timestamp getCreated() {
            return created;
        }

        /** Where the content lies. */
        public File getFile() {
            return file;
        }
    }
}
