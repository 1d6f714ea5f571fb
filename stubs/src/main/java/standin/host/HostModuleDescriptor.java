// Stands in for the host's module descriptors: one module element of the plug-in's descriptor.
package standin.host;

import java.util.Map;

import org.w3c.dom.Element;

import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.plugin.customfield.CustomFieldTypeModuleDescriptor;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanel;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.plugin.issueview.IssueViewModuleDescriptor;
import com.atlassian.jira.plugin.jql.function.JqlFunctionModuleDescriptor;
import com.atlassian.plugin.ModuleDescriptor;

public class HostModuleDescriptor<T> implements ModuleDescriptor<T> {
    protected final String pluginKey;
    protected final Element element;
    protected final Templates templates;

    public HostModuleDescriptor(String pluginKey, Element element, Templates templates) {
        this.pluginKey = pluginKey;
        this.element = element;
        this.templates = templates;
    }

    @Override
    public String getKey() {
        return element.getAttribute("key");
    }

    @Override
    public String getCompleteKey() {
        return pluginKey + ":" + getKey();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Class<T> getModuleClass() {
        return (Class<T>) ServletModules.type(element);
    }

    public Element getElement() {
        return element;
    }

    /** Renders the module's velocity resource of that name. */
    public String getHtml(String resourceName, Map<String, ?> params) {
        String location = PluginDescriptor.resource(element, resourceName);
        return location == null ? "" : templates.render(location, params);
    }

    public static class IssueView extends HostModuleDescriptor<Object> implements IssueViewModuleDescriptor {
        public IssueView(String pluginKey, Element element, Templates templates) {
            super(pluginKey, element, templates);
        }
    }

    public static class JqlFunction extends HostModuleDescriptor<Object> implements JqlFunctionModuleDescriptor {
        public JqlFunction(String pluginKey, Element element, Templates templates) {
            super(pluginKey, element, templates);
        }

        @Override
        public String getFunctionName() {
            return PluginDescriptor.childText(element, "fname");
        }

        @Override
        public boolean isList() {
            return Boolean.parseBoolean(PluginDescriptor.childText(element, "list"));
        }
    }

    @SuppressWarnings("rawtypes")
    public static class CustomFieldTypeModule extends HostModuleDescriptor<CustomFieldType> implements CustomFieldTypeModuleDescriptor {
        public CustomFieldTypeModule(String pluginKey, Element element, Templates templates) {
            super(pluginKey, element, templates);
        }

        @Override
        public boolean isViewTemplateExists() {
            return PluginDescriptor.resource(element, "view") != null;
        }
    }

    public static class IssueTabPanelModule extends HostModuleDescriptor<IssueTabPanel> implements IssueTabPanelModuleDescriptor {
        public IssueTabPanelModule(String pluginKey, Element element, Templates templates) {
            super(pluginKey, element, templates);
        }
    }
}
