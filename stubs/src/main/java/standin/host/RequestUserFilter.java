// Stands in for the host's sign-in: a sign-in service is not rebuilt, so the request names its user
// (parameter os_username, else the setting host.user, else the seed administrator).
package standin.host;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.web.ExecutingHttpRequest;

import standin.services.HostAuthenticationContext;

public class RequestUserFilter implements Filter {
    @Override
    public void init(FilterConfig config) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        String name = request.getParameter("os_username");
        if (name == null) {
            name = System.getProperty("host.user", "admin");
        }
        HostAuthenticationContext authentication = (HostAuthenticationContext) ComponentAccessor.getJiraAuthenticationContext();
        authentication.setLoggedInUser(ComponentAccessor.getUserManager().getUserByName(name));
        ExecutingHttpRequest.set((HttpServletRequest) request);
        try {
            chain.doFilter(request, new ContentTypeKeeper((HttpServletResponse) response));
        } finally {
            authentication.setLoggedInUser(null);
            ExecutingHttpRequest.set(null);
        }
    }

    @Override
    public void destroy() {
    }

    /** Answers the content type as it was set, as the host's container does (Jetty lower-cases a known charset). */
    static class ContentTypeKeeper extends HttpServletResponseWrapper {
        private String contentType;

        ContentTypeKeeper(HttpServletResponse response) {
            super(response);
        }

        @Override
        public void setContentType(String type) {
            super.setContentType(type);
            contentType = type;
        }

        @Override
        public String getContentType() {
            String actual = super.getContentType();
            return contentType != null && actual != null && contentType.equalsIgnoreCase(actual) ? contentType : actual;
        }
    }
}
