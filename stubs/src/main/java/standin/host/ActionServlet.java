// Stands in for the host's webwork1 dispatcher: [/secure]/<Alias>[!<command>].jspa runs a plug-in action (the
// command from the link, else the one its descriptor gives the alias) and renders the view mapped to its result.
package standin.host;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

import webwork.action.Action;
import webwork.action.ActionContext;
import webwork.action.ActionSupport;
import webwork.action.ServletActionContext;
import webwork.util.BeanUtil;

public class ActionServlet extends HttpServlet {
    private final Map<String, Element> actionsByAlias = new HashMap<>();
    private final PluginContainer container;
    private final Templates templates;
    private final Function<HttpServletRequest, Map<String, Object>> viewContext;

    public ActionServlet(PluginDescriptor descriptor, PluginContainer container, Templates templates,
                         Function<HttpServletRequest, Map<String, Object>> viewContext) {
        this.container = container;
        this.templates = templates;
        this.viewContext = viewContext;
        for (Element webwork : descriptor.modules("webwork1")) {
            for (Element actions : PluginDescriptor.children(webwork, "actions")) {
                for (Element action : PluginDescriptor.children(actions, "action")) {
                    actionsByAlias.put(action.getAttribute("alias"), action);
                }
            }
        }
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (!name.endsWith(".jspa")) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        name = name.substring(0, name.length() - ".jspa".length());
        String command = null;
        int bang = name.indexOf('!');
        if (bang >= 0) {
            command = name.substring(bang + 1);
            name = name.substring(0, bang);
        }
        Element module = actionsByAlias.get(name);
        if (module == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No action " + name);
            return;
        }
        if (command == null && module.hasAttribute("command")) {
            command = module.getAttribute("command");
        }
        ActionContext.setContext(new ActionContext());
        request = MultiPartActionRequest.wrap(request);
        ServletActionContext.setContext(request, response, getServletContext(), name);
        Map<String, Object> parameters = new HashMap<>();
        for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
            parameters.put(entry.getKey(), entry.getValue().length == 1 ? entry.getValue()[0] : entry.getValue());
        }
        ActionContext.setParameters(request.getParameterMap());
        try {
            Action action = (Action) container.create(Class.forName(module.getAttribute("name")));
            BeanUtil.setProperties(parameters, action);
            if (command != null && action instanceof ActionSupport) {
                ((ActionSupport) action).setCommand(command);
            }
            String result = action.execute();
            if (response.isCommitted() || Action.NONE.equals(result)) {
                return;
            }
            String view = view(module, result);
            if (view == null) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "No view for result " + result);
                return;
            }
            Map<String, Object> context = new HashMap<>(viewContext.apply(request));
            context.put("action", action);
            response.setContentType("text/html;charset=UTF-8");
            response.getWriter().write(templates.render(view, context));
        } catch (Exception e) {
            throw new IOException("Action " + name + " failed: " + e, e);
        } finally {
            ActionContext.setContext(new ActionContext());
        }
    }

    private static String view(Element module, String result) {
        for (Element view : PluginDescriptor.children(module, "view")) {
            if (view.getAttribute("name").equals(result)) {
                return view.getTextContent().trim();
            }
        }
        return null;
    }
}
