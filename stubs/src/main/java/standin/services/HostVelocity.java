// Stands in for the host's Velocity services: the plug-in's templates rendered by the host's shared Templates.
package standin.services;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.template.TemplateSource;
import com.atlassian.jira.template.VelocityTemplatingEngine;
import com.atlassian.jira.template.velocity.VelocityParamFactory;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.atlassian.velocity.VelocityManager;
import com.opensymphony.util.TextUtils;

import standin.host.Templates;

public class HostVelocity implements VelocityManager, VelocityParamFactory, VelocityTemplatingEngine {
    private final Templates templates;
    private final JiraAuthenticationContext authenticationContext;
    private final Supplier<String> baseUrl;

    public HostVelocity(Templates templates, JiraAuthenticationContext authenticationContext, Supplier<String> baseUrl) {
        this.templates = templates;
        this.authenticationContext = authenticationContext;
        this.baseUrl = baseUrl;
    }

    /** Templates are read as UTF-8 whatever the encoding named. */
    @Override
    public String getEncodedBody(String templateDirectory, String template, String encoding, Map<String, Object> contextParameters) {
        String location = (templateDirectory == null ? "" : templateDirectory) + template;
        return templates.render(location, contextParameters == null ? new HashMap<>() : contextParameters);
    }

    @Override
    public Map<String, Object> getDefaultVelocityParams() {
        // Only these few entries are supplied, while Jira's default parameters carry many more, so
        // a template that relies on any other finds it unset here.
        Map<String, Object> params = new HashMap<>();
        params.put("i18n", authenticationContext.getI18nHelper());
        params.put("baseurl", baseUrl.get());
        params.put("authcontext", authenticationContext);
        params.put("textutils", new TextUtils());
        HttpServletRequest request = ExecutingHttpRequest.get();
        if (request != null) {
            params.put("req", request);
        }
        return params;
    }

    @Override
    public RenderRequest render(TemplateSource source) {
        return new Request(source, new HashMap<>());
    }

    private final class Request implements RenderRequest {
        private final TemplateSource source;
        private final Map<String, Object> parameters;

        Request(TemplateSource source, Map<String, Object> parameters) {
            this.source = source;
            this.parameters = parameters;
        }

        @Override
        public RenderRequest applying(Map<String, Object> more) {
            Map<String, Object> all = new HashMap<>(parameters);
            if (more != null) {
                all.putAll(more);
            }
            return new Request(source, all);
        }

        @Override
        public String asHtml() {
            return templates.render(source.getPath(), parameters);
        }
    }
}
