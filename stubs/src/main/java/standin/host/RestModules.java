// Stands in for the host's REST plug-in module type: each <rest> module's resources on Jersey 1.
package standin.host;

import java.util.List;

import javax.ws.rs.Path;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.w3c.dom.Element;

import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.spi.container.servlet.ServletContainer;

public final class RestModules {
    private RestModules() {
    }

    public static void mount(PluginDescriptor descriptor, PluginContainer container, ServletContextHandler context) {
        for (Element rest : descriptor.modules("rest")) {
            DefaultResourceConfig config = new DefaultResourceConfig();
            config.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING, Boolean.TRUE);
            List<Element> packages = PluginDescriptor.children(rest, "package");
            ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
            scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
            for (Element pkg : packages) {
                for (BeanDefinition found : scanner.findCandidateComponents(pkg.getTextContent().trim())) {
                    // Each resource class is created once and registered as a singleton, so one
                    // instance serves every request, whereas Jersey by default makes a new root
                    // resource per request.
                    config.getSingletons().add(container.create(load(found.getBeanClassName())));
                }
            }
            String path = "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/*";
            context.addServlet(new ServletHolder(rest.getAttribute("key"), new ServletContainer(config)), path);
        }
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name, true, RestModules.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
