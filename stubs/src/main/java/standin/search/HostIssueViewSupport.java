// Stands in for the host's issue-view helpers: field values rendered as HTML; label and search links.
package standin.search;

import org.apache.commons.lang3.StringEscapeUtils;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;
import com.atlassian.jira.issue.label.LabelUtil;
import com.atlassian.jira.issue.views.SearchLinkGenerator;
import com.atlassian.jira.issue.views.util.IssueViewUtil;

import standin.host.HostContext;

public class HostIssueViewSupport implements IssueViewUtil, LabelUtil, SearchLinkGenerator {
    private final HostContext ctx;

    public HostIssueViewSupport(HostContext ctx) {
        this.ctx = ctx;
    }

    /** The value through the host's wiki renderer when there is one, else as escaped text with its line breaks. */
    @Override
    public String getRenderedContent(String fieldName, String value, Issue issue) {
        if (value == null) {
            return "";
        }
        RendererManager renderers = ctx.get(RendererManager.class);
        JiraRendererPlugin wiki = renderers == null ? null : renderers.getRendererForType("atlassian-wiki-renderer");
        if (wiki != null) {
            return wiki.render(value, issue == null ? null : issue.getIssueRenderContext());
        }
        return StringEscapeUtils.escapeHtml4(value).replace("\r\n", "\n").replace("\n", "<br/>");
    }
}
