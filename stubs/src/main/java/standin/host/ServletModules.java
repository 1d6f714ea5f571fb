// Stands in for the host's servlet and servlet-filter plug-in module types.
package standin.host;

import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;

import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Element;

/**
 * Servlets are mounted under /plugins/servlet; filters run in descriptor order, on REQUEST
 * dispatches only, ignoring the location and weight attributes the host orders them by.
 */
public final class ServletModules {
    private ServletModules() {
    }

    public static void mount(PluginDescriptor descriptor, PluginContainer container, ServletContextHandler context) {
        for (Element module : descriptor.modules("servlet")) {
            ServletHolder holder = new ServletHolder(module.getAttribute("key"), (Servlet) container.create(type(module)));
            for (Element pattern : PluginDescriptor.children(module, "url-pattern")) {
                context.addServlet(holder, "/plugins/servlet" + pattern.getTextContent().trim());
            }
        }
        for (Element module : descriptor.modules("servlet-filter")) {
            FilterHolder holder = new FilterHolder((Filter) container.create(type(module)));
            holder.setName(module.getAttribute("key"));
            for (Element pattern : PluginDescriptor.children(module, "url-pattern")) {
                context.addFilter(holder, pattern.getTextContent().trim(), EnumSet.of(DispatcherType.REQUEST));
            }
        }
    }

    static Class<?> type(Element module) {
        try {
            return Class.forName(module.getAttribute("class"), true, ServletModules.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Module " + module.getAttribute("key") + ": " + e.getMessage(), e);
        }
    }
}
