// Stands in for the issue-tracker host: its services, the plug-in loaded from its descriptor, and its HTTP side.
package standin.host;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Element;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.jql.function.JqlFunction;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.jira.plugin.issueview.IssueViewModuleDescriptor;
import com.atlassian.jira.plugin.issueview.IssueViewRequestParams;
import com.atlassian.jira.plugin.issueview.IssueViewRequestParamsHelper;

import net.java.ao.RawEntity;
import standin.ao.HostActiveObjects;
import standin.issue.IssueServices;
import standin.search.HostSearchService;
import standin.search.SearchServices;
import standin.services.PlatformServices;

public class Host implements HostContext, PluginAccessor, Plugin, ModuleFactory, IssueViewRequestParamsHelper {
    private static final AtomicInteger MEMORY_DATABASES = new AtomicInteger();

    private final File home;
    private final String jdbcUrl;
    private final PluginContainer container = new PluginContainer();
    private final PluginDescriptor descriptor;
    private final Templates templates = new Templates();
    private final Map<String, HostModuleDescriptor<?>> modules = new LinkedHashMap<>();
    private final HostActiveObjects activeObjects;

    /**
     * Starts the host on a home folder; with inMemory the database lives in memory (a fresh one each time),
     * else in the home folder, where it keeps its data between starts.
     */
    public Host(File home, boolean inMemory) {
        this.home = home;
        home.mkdirs();
        this.jdbcUrl = inMemory ? "jdbc:h2:mem:host" + MEMORY_DATABASES.incrementAndGet() + ";DB_CLOSE_DELAY=-1"
                : "jdbc:h2:file:" + new File(home, "database/host").getAbsolutePath() + ";DB_CLOSE_DELAY=-1";
        ClassLoader loader = Host.class.getClassLoader();
        this.descriptor = new PluginDescriptor(loader);
        ComponentAccessor.clear();
        List<String> i18n = new ArrayList<>();
        for (Element resource : descriptor.modules("resource")) {
            if ("i18n".equals(resource.getAttribute("type"))) {
                i18n.add(resource.getAttribute("location"));
            }
        }
        register(Templates.class, templates);
        PlatformServices.install(this, loader, i18n);
        IssueServices.install(this);
        SearchServices.install(this);
        activeObjects = new HostActiveObjects(jdbcUrl);
        register(ActiveObjects.class, activeObjects);
        register(PluginAccessor.class, this);
        register(ModuleFactory.class, this);
        register(IssueViewRequestParamsHelper.class, this);
        loadPlugin();
    }

    private void loadPlugin() {
        for (Element component : descriptor.modules("component")) {
            List<Class<?>> interfaces = new ArrayList<>();
            for (Element exported : PluginDescriptor.children(component, "interface")) {
                interfaces.add(load(exported.getTextContent().trim()));
            }
            container.addComponent(component.getAttribute("key"), load(component.getAttribute("class")), interfaces.toArray(new Class<?>[0]));
            modules.put(component.getAttribute("key"), new HostModuleDescriptor<>(descriptor.getKey(), component, templates));
        }
        ComponentAccessor.setPluginComponents(container::getComponentOfType);
        upgradeDatabase();
        container.start();
        for (Element module : descriptor.modules("jql-function")) {
            HostModuleDescriptor.JqlFunction moduleDescriptor = new HostModuleDescriptor.JqlFunction(descriptor.getKey(), module, templates);
            JqlFunction function = (JqlFunction) container.create(moduleDescriptor.getModuleClass());
            function.init(moduleDescriptor);
            ((HostSearchService) get(SearchService.class)).addFunction(function);
            modules.put(moduleDescriptor.getKey(), moduleDescriptor);
        }
        for (Element module : descriptor.modules("customfield-type")) {
            HostModuleDescriptor.CustomFieldTypeModule moduleDescriptor = new HostModuleDescriptor.CustomFieldTypeModule(descriptor.getKey(), module, templates);
            // Only types that extend AbstractCustomFieldType are initialised here, and a type that
            // implements CustomFieldType directly gets no init call; the host calls init with its
            // module descriptor on every custom-field type.
            com.atlassian.jira.issue.customfields.CustomFieldType<?, ?> type = container.create(moduleDescriptor.getModuleClass());
            if (type instanceof com.atlassian.jira.issue.customfields.impl.AbstractCustomFieldType) {
                ((com.atlassian.jira.issue.customfields.impl.AbstractCustomFieldType<?, ?>) type).init(moduleDescriptor, module.getAttribute("name"));
            }
            ((standin.issue.HostFields) get(CustomFieldManager.class)).addCustomFieldType(moduleDescriptor.getCompleteKey(), type);
            modules.put(moduleDescriptor.getKey(), moduleDescriptor);
        }
        for (Element module : descriptor.modules("issue-view")) {
            modules.put(module.getAttribute("key"), new HostModuleDescriptor.IssueView(descriptor.getKey(), module, templates));
        }
        for (Element module : descriptor.modules("issue-tabpanel")) {
            modules.put(module.getAttribute("key"), new HostModuleDescriptor.IssueTabPanelModule(descriptor.getKey(), module, templates));
        }
    }

    @SuppressWarnings("unchecked")
    private void upgradeDatabase() {
        for (Element ao : descriptor.modules("ao")) {
            List<ActiveObjectsUpgradeTask> tasks = new ArrayList<>();
            for (Element task : PluginDescriptor.children(ao, "upgradeTask")) {
                tasks.add((ActiveObjectsUpgradeTask) container.create(load(task.getTextContent().trim())));
            }
            List<Class<? extends RawEntity<?>>> entities = new ArrayList<>();
            for (Element entity : PluginDescriptor.children(ao, "entity")) {
                entities.add((Class<? extends RawEntity<?>>) load(entity.getTextContent().trim()));
            }
            activeObjects.upgrade(descriptor.getKey(), tasks, entities.toArray(new Class[0]));
        }
    }

    /** Serves the host's pages, the plug-in's REST resources, actions and servlets on 127.0.0.1. */
    public Server serve(int port) throws Exception {
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        context.addFilter(new FilterHolder(new RequestUserFilter()), "/*", java.util.EnumSet.of(javax.servlet.DispatcherType.REQUEST));
        ServletModules.mount(descriptor, container, context);
        RestModules.mount(descriptor, container, context);
        ServletHolder actions = new ServletHolder(new ActionServlet(descriptor, container, templates, this::viewContext));
        context.addServlet(actions, "/secure/*");
        context.addServlet(actions, "*.jspa");
        ServletHolder pages = new ServletHolder(new PageServlet(this));
        context.addServlet(pages, "/browse/*");
        context.addServlet(pages, "/projects/*");
        context.addServlet(new ServletHolder(new QuickCreateIssueServlet()), "/secure/QuickCreateIssue.jspa");
        context.addServlet(new ServletHolder(new ProjectDeleteServlet()), "/secure/project/DeleteProject.jspa");
        context.addServlet(new ServletHolder(new javax.servlet.http.HttpServlet() {
            @Override
            protected void doGet(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws java.io.IOException {
                serveIssueView(request, response);
            }
        }), "/si/*");
        server.setHandler(context);
        server.start();
        int actualPort = ((org.eclipse.jetty.server.ServerConnector) server.getConnectors()[0]).getLocalPort();
        get(com.atlassian.jira.config.properties.ApplicationProperties.class)
                .setString(com.atlassian.jira.config.properties.APKeys.JIRA_BASEURL, "http://127.0.0.1:" + actualPort);
        return server;
    }

    /** /si/<plugin key>:<module key>/<ISSUE-KEY>/<file>: the issue-view module's document of the issue, as a download. */
    private void serveIssueView(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws java.io.IOException {
        String[] path = request.getPathInfo() == null ? new String[0] : request.getPathInfo().substring(1).split("/");
        Plugin plugin = path.length == 3 && path[0].contains(":") ? getPlugin(path[0].substring(0, path[0].indexOf(':'))) : null;
        ModuleDescriptor<?> module = plugin == null ? null : plugin.getModuleDescriptor(path[0].substring(path[0].indexOf(':') + 1));
        Issue issue = module instanceof HostModuleDescriptor.IssueView ? ComponentAccessor.getIssueManager().getIssueObject(path[1]) : null;
        if (issue == null) {
            response.sendError(javax.servlet.http.HttpServletResponse.SC_NOT_FOUND, "No issue view " + request.getPathInfo());
            return;
        }
        String content;
        try {
            // The plug-in's views implement no host interface: init and getContent are called by name.
            Object view = container.create(module.getModuleClass());
            view.getClass().getMethod("init", IssueViewModuleDescriptor.class).invoke(view, module);
            content = (String) view.getClass().getMethod("getContent", Issue.class, IssueViewRequestParams.class)
                    .invoke(view, issue, getIssueViewRequestParams(request.getParameterMap()));
        } catch (ReflectiveOperationException e) {
            throw new java.io.IOException("Issue view " + path[0] + " failed: " + e, e);
        }
        response.setContentType(((HostModuleDescriptor<?>) module).getElement().getAttribute("contentType") + ";charset=UTF-8");
        response.setHeader("Content-Disposition", "attachment; filename=\"" + path[2] + "\"");
        response.getWriter().write(content);
    }

    Map<String, Object> viewContext(javax.servlet.http.HttpServletRequest request) {
        Map<String, Object> context = new HashMap<>();
        context.put("i18n", ComponentAccessor.getJiraAuthenticationContext().getI18nHelper());
        context.put("req", request);
        context.put("baseurl", request.getContextPath());
        context.put("textutils", new com.opensymphony.util.TextUtils());
        return context;
    }

    public PluginDescriptor getDescriptor() {
        return descriptor;
    }

    public PluginContainer getContainer() {
        return container;
    }

    public Templates getTemplates() {
        return templates;
    }

    @Override
    public <T> void register(Class<T> type, T service) {
        ComponentAccessor.register(type, service);
        container.addHostService(type, service);
    }

    @Override
    public <T> T get(Class<T> type) {
        return ComponentAccessor.getComponent(type);
    }

    @Override
    public File home() {
        return home;
    }

    @Override
    public String jdbcUrl() {
        return jdbcUrl;
    }

    @Override
    public Plugin getPlugin(String pluginKey) {
        // Any key but the loaded plug-in's gives null here, even a key that isPluginEnabled
        // reports as installed through host.plugins; the host's PluginAccessor returns every
        // installed plug-in.
        return descriptor.getKey().equals(pluginKey) ? this : null;
    }

    /** The loaded plug-in, and the other plug-ins the setting host.plugins names as installed. */
    @Override
    public boolean isPluginEnabled(String pluginKey) {
        return descriptor.getKey().equals(pluginKey)
                || Arrays.asList(System.getProperty("host.plugins", "").split(",")).contains(pluginKey);
    }

    @Override
    public ModuleDescriptor<?> getModuleDescriptor(String moduleKey) {
        return modules.get(moduleKey);
    }

    @Override
    public <T> T createModule(String className, ModuleDescriptor<T> moduleDescriptor) {
        // className is loaded as a plain class name and moduleDescriptor is ignored here; the
        // plug-in framework's module factory also resolves prefixed names such as bean:
        // references, which here end in the missing-class IllegalStateException from load.
        @SuppressWarnings("unchecked")
        T module = (T) container.create(load(className));
        return module;
    }

    /** An issue view is always asked for all of its fields. */
    @Override
    public IssueViewRequestParams getIssueViewRequestParams(Map<String, String[]> requestParameters) {
        return new IssueViewRequestParams() {
        };
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name, true, Host.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("The descriptor names a missing class: " + name, e);
        }
    }
}
