// Stands in for the host's i18n: the plug-in's properties files, texts filled with MessageFormat, the key when missing.
package standin.services;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

public class HostI18n implements I18nHelper {
    private final Locale locale;
    private final Properties texts = new Properties();

    /** Reads each location ("synapse" is synapse.properties) and its variant for the locale's language, if any. */
    public HostI18n(Locale locale, ClassLoader loader, List<String> locations) {
        this.locale = locale;
        // the host's own texts that reach the plug-in's users (JQL function argument counts)
        texts.setProperty("jira.jql.function.arg.incorrect.exact", "Function ''{0}'' takes {1} argument(s), not {2}.");
        texts.setProperty("jira.jql.function.arg.incorrect.range", "Function ''{0}'' takes {1} to {2} argument(s), not {3}.");
        for (String location : locations) {
            String base = location.replace('.', '/');
            load(loader, base + ".properties");
            if (!locale.getLanguage().isEmpty()) {
                // Only the language variant is read. A country-specific file such as
                // synapse_en_GB.properties, which resource-bundle lookup would also try, is never
                // loaded.
                load(loader, base + "_" + locale.getLanguage() + ".properties");
            }
        }
    }

    private void load(ClassLoader loader, String resource) {
        try (InputStream in = loader.getResourceAsStream(resource)) {
            if (in != null) {
                texts.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + resource, e);
        }
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    @Override
    public String getText(String key) {
        return format(key, new Object[0]);
    }

    @Override
    public String getText(String key, String value1) {
        return format(key, new Object[] {value1});
    }

    @Override
    public String getText(String key, String value1, String value2) {
        return format(key, new Object[] {value1, value2});
    }

    @Override
    public String getText(String key, String value1, String value2, String value3) {
        return format(key, new Object[] {value1, value2, value3});
    }

    @Override
    public String getText(String key, String value1, String value2, String value3, String value4) {
        return format(key, new Object[] {value1, value2, value3, value4});
    }

    @Override
    public String getText(String key, Object parameters) {
        if (parameters instanceof Object[]) {
            return format(key, (Object[]) parameters);
        }
        if (parameters instanceof List) {
            return format(key, ((List<?>) parameters).toArray());
        }
        return format(key, new Object[] {parameters});
    }

    private String format(String key, Object[] arguments) {
        String text = key == null ? null : texts.getProperty(key);
        if (text == null) {
            return key;
        }
        if (arguments.length == 0 && text.indexOf('{') < 0) {
            return text;
        }
        try {
            return new MessageFormat(text, locale).format(arguments);
        } catch (IllegalArgumentException notAPattern) {
            return text;
        }
    }

    /** Hands out one helper per locale; users have no language of their own here. */
    public static class Factory implements I18nHelper.BeanFactory {
        private final ClassLoader loader;
        private final List<String> locations;
        private final Locale defaultLocale;
        private final Map<Locale, I18nHelper> helpers = new ConcurrentHashMap<>();

        public Factory(ClassLoader loader, List<String> locations, Locale defaultLocale) {
            this.loader = loader;
            this.locations = locations;
            this.defaultLocale = defaultLocale;
        }

        @Override
        public I18nHelper getInstance(Locale locale) {
            return helpers.computeIfAbsent(locale == null ? defaultLocale : locale, l -> new HostI18n(l, loader, locations));
        }

        @Override
        public I18nHelper getInstance(ApplicationUser user) {
            // The host would choose the helper from the user's language preference in their
            // profile.
            return getInstance(defaultLocale);
        }
    }
}
