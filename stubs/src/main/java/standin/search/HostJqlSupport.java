// Stands in for the host's JQL helpers: issue look-ups with the browse check, issue-key form, JQL dates.
package standin.search;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.jql.util.JqlDateSupport;
import com.atlassian.jira.jql.util.JqlIssueKeySupport;
import com.atlassian.jira.jql.util.JqlIssueSupport;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;

import standin.host.HostContext;

public class HostJqlSupport implements JqlIssueSupport, JqlIssueKeySupport, JqlDateSupport {
    private static final Pattern ISSUE_KEY = Pattern.compile("[A-Za-z][A-Za-z0-9_]*-\\d+");
    /** Relative dates: "-1d", "2w", "-1w 2d", "+4h", "-30m" (w weeks, d days, h hours, m minutes). */
    private static final Pattern RELATIVE = Pattern.compile("([+-]?)((?:\\d+[wdhm]\\s*)+)");
    private static final Pattern RELATIVE_PART = Pattern.compile("(\\d+)([wdhm])");
    private static final String[] FORMATS = {"yyyy/MM/dd HH:mm", "yyyy-MM-dd HH:mm", "yyyy/MM/dd", "yyyy-MM-dd"};

    private final HostContext ctx;

    public HostJqlSupport(HostContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public Issue getIssue(long id, ApplicationUser user) {
        return browsable(getIssue(id), user);
    }

    @Override
    public Issue getIssue(long id) {
        return ctx.get(IssueManager.class).getIssueObject(id);
    }

    @Override
    public Issue getIssue(String issueKey, ApplicationUser user) {
        return browsable(getIssue(issueKey), user);
    }

    @Override
    public Issue getIssue(String issueKey) {
        if (issueKey == null || issueKey.trim().isEmpty()) {
            return null;
        }
        return ctx.get(IssueManager.class).getIssueByKeyIgnoreCase(issueKey.trim());
    }

    @Override
    public Set<String> getKeysOfMissingIssues(Set<String> issueKeys) {
        Set<String> missing = new LinkedHashSet<>();
        if (issueKeys != null) {
            for (String key : issueKeys) {
                if (getIssue(key) == null) {
                    missing.add(key);
                }
            }
        }
        return missing;
    }

    private Issue browsable(Issue issue, ApplicationUser user) {
        return issue != null && mayBrowse(ctx, issue, user) ? issue : null;
    }

    /** Whether the user may browse the issue (every issue when the host has no permission manager). */
    static boolean mayBrowse(HostContext ctx, Issue issue, ApplicationUser user) {
        PermissionManager permissions = ctx.get(PermissionManager.class);
        return permissions == null || permissions.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, user);
    }

    @Override
    public boolean isValidIssueKey(String issueKey) {
        return issueKey != null && ISSUE_KEY.matcher(issueKey.trim()).matches();
    }

    @Override
    public boolean validate(String dateString) {
        return convertToDate(dateString) != null;
    }

    @Override
    public Date convertToDate(String dateString) {
        if (dateString == null || dateString.trim().isEmpty()) {
            return null;
        }
        String text = dateString.trim();
        Matcher relative = RELATIVE.matcher(text.toLowerCase(Locale.ROOT));
        if (relative.matches()) {
            long offset = 0;
            Matcher part = RELATIVE_PART.matcher(relative.group(2));
            while (part.find()) {
                long amount = Long.parseLong(part.group(1));
                switch (part.group(2)) {
                    case "w":
                        offset += amount * 7 * 24 * 60 * 60 * 1000L;
                        break;
                    case "d":
                        offset += amount * 24 * 60 * 60 * 1000L;
                        break;
                    case "h":
                        offset += amount * 60 * 60 * 1000L;
                        break;
                    default:
                        offset += amount * 60 * 1000L;
                }
            }
            return new Date(System.currentTimeMillis() + ("-".equals(relative.group(1)) ? -offset : offset));
        }
        for (String format : FORMATS) {
            // Dates are read in the JVM's default time zone here, whereas the host reads them in
            // the searching user's time zone.
            SimpleDateFormat parser = new SimpleDateFormat(format);
            parser.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = parser.parse(text, position);
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }
}
