// Stands in for the host's renderers: wiki markup through the served WikiText Confluence language, other field text
// as escaped HTML with line breaks, user avatars and user links.
package standin.services;

import java.io.StringWriter;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Supplier;

import org.eclipse.mylyn.wikitext.confluence.ConfluenceLanguage;
import org.eclipse.mylyn.wikitext.parser.MarkupParser;
import org.eclipse.mylyn.wikitext.parser.builder.HtmlDocumentBuilder;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;
import com.atlassian.jira.plugin.profile.UserFormatManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

public class HostRendering implements RendererManager, AvatarService, UserFormatManager {
    private static final JiraRendererPlugin PLAIN_TEXT = new JiraRendererPlugin() {
        @Override
        public String render(String value, IssueRenderContext context) {
            return value == null ? "" : escapeHtml(value).replace("\r\n", "\n").replace("\n", "<br/>");
        }

        @Override
        public String renderAsText(String value, IssueRenderContext context) {
            return value == null ? "" : value;
        }
    };

    private static final JiraRendererPlugin WIKI = new JiraRendererPlugin() {
        @Override
        public String render(String value, IssueRenderContext context) {
            if (value == null) {
                return "";
            }
            StringWriter html = new StringWriter();
            HtmlDocumentBuilder builder = new HtmlDocumentBuilder(html);
            builder.setEmitAsDocument(false);
            // The text is parsed as Confluence markup by WikiText, not by Jira's own wiki
            // renderer, so the HTML for the same markup can differ from what Jira produces.
            new MarkupParser(new ConfluenceLanguage(), builder).parse(value);
            return html.toString();
        }

        @Override
        public String renderAsText(String value, IssueRenderContext context) {
            return value == null ? "" : value;
        }
    };

    private final UserManager users;
    private final Supplier<String> baseUrl;

    public HostRendering(UserManager users, Supplier<String> baseUrl) {
        this.users = users;
        this.baseUrl = baseUrl;
    }

    /** The wiki renderer renders Confluence wiki markup; every other renderer type renders plain text. */
    @Override
    public JiraRendererPlugin getRendererForType(String rendererType) {
        return "atlassian-wiki-renderer".equals(rendererType) ? WIKI : PLAIN_TEXT;
    }

    @Override
    public URI getAvatarURL(ApplicationUser remoteUser, ApplicationUser avatarUser, Avatar.Size size) {
        Avatar.Size s = size == null ? Avatar.Size.NORMAL : size;
        String url = baseUrl.get() + "/secure/useravatar?size=" + s.getParam();
        if (avatarUser != null) {
            url += "&ownerId=" + encode(avatarUser.getKey());
        }
        return URI.create(url);
    }

    /** A link to the user's profile with the display name; an unknown key is shown as it is. */
    @Override
    public String formatUserkey(String userKey, String formatType, String id, Map<String, Object> params) {
        ApplicationUser user = users.getUserByKey(userKey);
        if (user == null) {
            return userKey == null ? "" : escapeHtml(userKey);
        }
        StringBuilder html = new StringBuilder("<a class=\"user-hover\"");
        if (id != null) {
            html.append(" id=\"").append(escapeHtml(id)).append('"');
        }
        html.append(" rel=\"").append(escapeHtml(user.getName())).append("\" href=\"").append(baseUrl.get())
                .append("/secure/ViewProfile.jspa?name=").append(encode(user.getName())).append("\">");
        // The format type only decides whether an avatar is added, and the params map is ignored,
        // whereas Jira looks the type up among its registered user formats.
        if (formatType != null && formatType.toLowerCase().contains("avatar")) {
            html.append("<img class=\"avatar\" src=\"").append(getAvatarURL(null, user, Avatar.Size.SMALL)).append("\" alt=\"\"/> ");
        }
        return html.append(escapeHtml(user.getDisplayName())).append("</a>").toString();
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    static String escapeHtml(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
