// Stands in for the host's plug-in framework: reads a plug-in's atlassian-plugin.xml.
package standin.host;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PluginDescriptor {
    public static final String FILE = "atlassian-plugin.xml";

    private final Element root;

    public PluginDescriptor(ClassLoader loader) {
        try (InputStream in = loader.getResourceAsStream(FILE)) {
            if (in == null) {
                throw new IllegalStateException(FILE + " is not on the classpath");
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // built whole at load: a deferred tree fills in its nodes' data on first read, from whichever request thread
            factory.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
            Document document = factory.newDocumentBuilder().parse(in);
            this.root = document.getDocumentElement();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + FILE + ": " + e.getMessage(), e);
        }
    }

    public String getKey() {
        return root.getAttribute("key");
    }

    /** The module elements of one kind, e.g. "component", "rest", "web-panel". */
    public List<Element> modules(String kind) {
        return children(root, kind);
    }

    /** One thread at a time: a DOM node keeps the place of the last walk of its children. */
    public static synchronized List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && (name == null || name.equals(node.getNodeName()))) {
                result.add((Element) node);
            }
        }
        return result;
    }

    public static Element child(Element parent, String name) {
        List<Element> all = children(parent, name);
        return all.isEmpty() ? null : all.get(0);
    }

    public static String childText(Element parent, String name) {
        Element child = child(parent, name);
        return child == null ? null : child.getTextContent().trim();
    }

    /** The location of a module's velocity resource of the given name ("view", "edit"...). */
    public static String resource(Element module, String name) {
        for (Element resource : children(module, "resource")) {
            if (name.equals(resource.getAttribute("name"))) {
                return resource.getAttribute("location");
            }
        }
        return null;
    }
}
