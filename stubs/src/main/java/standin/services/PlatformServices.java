// Stands in for the host's platform services: creates them in memory, registers each under its host interfaces, seeds users.
package standin.services;

import java.io.File;
import java.net.InetAddress;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.h2.jdbcx.JdbcDataSource;

import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.util.I18nHelper;

import standin.host.HostContext;
import standin.host.Templates;

public final class PlatformServices {
    public static final String MAIL_FROM = "host@example.com";

    private PlatformServices() {
    }

    public static void install(HostContext ctx, ClassLoader pluginLoader, List<String> i18nLocations) {
        String baseUrl = System.getProperty("host.baseurl",
                "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":2990");
        HostConfiguration configuration = new HostConfiguration(baseUrl);
        registerAll(ctx, configuration);

        HostUsers users = new HostUsers();
        users.addUser("admin", "Administrator", "admin@example.com", HostUsers.ADMINISTRATORS, HostUsers.USERS);
        users.addUser("tester", "Tester", "tester@example.com", HostUsers.USERS);
        registerAll(ctx, users);

        Locale locale = Locale.getDefault();
        HostI18n.Factory i18nFactory = new HostI18n.Factory(pluginLoader, i18nLocations, locale);
        registerAll(ctx, i18nFactory);
        I18nHelper i18n = i18nFactory.getInstance(locale);
        ctx.register(I18nHelper.class, i18n);
        HostAuthenticationContext authenticationContext = new HostAuthenticationContext(i18nFactory);
        registerAll(ctx, authenticationContext);

        HostPermissions permissions = new HostPermissions(users, () -> ctx.get(ProjectManager.class));
        permissions.addRole(10000L, "Users", "admin", "tester");
        permissions.addRole(10001L, "Developers", "admin", "tester");
        permissions.addRole(10002L, "Administrators", "admin");
        registerAll(ctx, permissions);

        HostDates dates = new HostDates(() -> authenticationContext.getI18nHelper().getLocale());
        registerAll(ctx, dates);
        ctx.register(DateTimeFormatter.class, dates.formatter());

        Supplier<String> currentBaseUrl = () -> configuration.getString(APKeys.JIRA_BASEURL);
        registerAll(ctx, new HostCaches());
        registerAll(ctx, new HostTaskManager(authenticationContext));
        registerAll(ctx, new HostRendering(users, currentBaseUrl));
        registerAll(ctx, new HostLicenseManager());
        registerAll(ctx, new HostEventPublisher());
        registerAll(ctx, new HostMailQueue(new File(ctx.home(), "outbox"), MAIL_FROM));
        registerAll(ctx, new HostPluginScheduler());
        ctx.register(HostProjectHistory.class, new HostProjectHistory());

        Templates templates = new Templates();
        ctx.register(Templates.class, templates);
        registerAll(ctx, new HostVelocity(templates, authenticationContext, currentBaseUrl));

        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL(ctx.jdbcUrl());
        dataSource.setUser("sa");
        dataSource.setPassword("");
        DefaultOfBizConnectionFactory.setDataSource(dataSource);
    }

    /** Registers the service under every host interface it implements. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void registerAll(HostContext ctx, Object service) {
        Set<Class<?>> types = new LinkedHashSet<>();
        for (Class<?> c = service.getClass(); c != null; c = c.getSuperclass()) {
            collectInterfaces(c, types);
        }
        for (Class<?> type : types) {
            if (type.getName().startsWith("com.atlassian.")) {
                ctx.register((Class) type, service);
            }
        }
    }

    private static void collectInterfaces(Class<?> type, Set<Class<?>> into) {
        for (Class<?> i : type.getInterfaces()) {
            if (into.add(i)) {
                collectInterfaces(i, into);
            }
        }
    }

    static ThreadFactory daemonThreads(String prefix) {
        AtomicInteger count = new AtomicInteger(1);
        return runnable -> {
            Thread thread = new Thread(runnable, prefix + "-" + count.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        };
    }
}
