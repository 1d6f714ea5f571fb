// Stands in for the host's template renderer: Velocity 1.7 over the plug-in's classpath templates.
package standin.host;

import java.io.StringWriter;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Renders classpath templates with Velocity, its log discarded and no macro library loaded; render
 * drops a leading slash, which the classpath loader would not resolve.
 */
public class Templates {
    private final VelocityEngine engine = new VelocityEngine();

    public Templates() {
        Properties properties = new Properties();
        properties.setProperty("resource.loader", "class");
        properties.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        properties.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
        properties.setProperty("input.encoding", "UTF-8");
        properties.setProperty("velocimacro.library", "");
        engine.init(properties);
    }

    public String render(String location, Map<String, ?> context) {
        StringWriter out = new StringWriter();
        engine.mergeTemplate(location.startsWith("/") ? location.substring(1) : location, "UTF-8",
                new VelocityContext(context == null ? new java.util.HashMap<String, Object>() : new java.util.HashMap<String, Object>(context)), out);
        return out.toString();
    }

    public String evaluate(String template, Map<String, ?> context) {
        StringWriter out = new StringWriter();
        engine.evaluate(new VelocityContext(new java.util.HashMap<String, Object>(context)), out, "inline", template);
        return out.toString();
    }
}
