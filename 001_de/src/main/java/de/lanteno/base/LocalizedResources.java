/*
 * Turns string keys into localized text using properties files found through a class loader under
 * a package path. Every resources.properties match is merged into the defaults once, at
 * construction. Per-language resources_<language>.properties files are loaded on first use and
 * cached by language code. resolve tries the language bundle, then the defaults, then the key
 * itself. It then expands variables by calling resolve again for each one. format feeds the
 * resolved text to MessageFormat.
 */
package de.lanteno.base;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource resolution, applying properties from <code>resources.properties</code> in the desired package.
 */
public class LocalizedResources {

    private static Logger LOG = LoggerFactory.getLogger(LocalizedResources.class);

    private ClassLoader classLoader;
    private String basePath;

    private Map<String, String> defaults = new LinkedHashMap<>();
    /**
     * Caches one map per language code. A language with no file still gets an empty map cached, so
     * later lookups go straight to the defaults without scanning the class path again.
     */
    private Map<String, Map<String, String>> bundlesByLocale = new LinkedHashMap<>();
    /**
     * Only the language part is used in lookups. For example, Locale.GERMANY and Locale.GERMAN
     * both select resources_de.properties.
     */
    private Locale locale = Locale.getDefault();

    public LocalizedResources(ClassLoader classLoader, String packageName) {
        this.classLoader = classLoader;
        // For example, "de.lanteno.base" becomes "de/lanteno/base", the class-loader resource path
        // form.
        this.basePath = packageName.replace('.', '/');
        // Every match on the class path is merged in the order the class loader lists them, so a
        // later file overwrites keys of an earlier one.
        findResources(basePath + "/resources.properties").forEach(url -> loadInto(url, defaults));
    }

    public String resolve(String key) {
        return resolve(key, locale);
    }

    public String resolve(String key, Locale locale) {
        String value = lookup(key, locale.getLanguage());
        if (value == null) {
            // An unknown key resolves to its own text, so missing entries show the key instead of
            // null.
            value = key;
        }
        LOG.trace("Unprocessed value for <{}>='{}'", key, value);
        // Resolve variables in value
        try {
            // Nested variables are resolved with the instance locale, not the locale passed to
            // this method.
            value = LineSeparators.resolveVariables(value, variable -> {
                LOG.trace("Resolving variable <{}>", variable);
                return resolve(variable);
            }, true);
        } catch (ResourceException e) {
            LOG.warn("Exception resolving <{}>, resolving to '{}'", value, e.getType(), e);
            // On a resolution failure, the exception's type string is returned in place of the
            // text.
            return e.getType();
        }
        LOG.debug("Resolved <{}>='{}'", key, value);
        return value;
    }

    public String format(String key, Object... args) {
        return format(key, locale, args);
    }

    public String format(String key, Locale locale, Object... args) {
        return MessageFormat.format(resolve(key, locale), args);
    }

    public void setLocale(Locale locale) {
        Preconditions.checkNotNull(locale);
        this.locale = locale;
    }

    private String lookup(String key, String language) {
        String value = bundlesByLocale.computeIfAbsent(language, this::loadBundle).get(key);
        // A key missing from the language bundle falls back to the defaults, and is null if absent
        // there too.
        return value == null ? defaults.get(key) : value;
    }

    private Map<String, String> loadBundle(String language) {
        Map<String, String> properties = new LinkedHashMap<>();
        findResources(basePath + "/resources_" + language + ".properties").forEach(url -> loadInto(url, properties));
        return properties;
    }

    private List<URL> findResources(String name) {
        List<URL> resources = null;
        try {
            resources = Collections.list(classLoader.getResources(name));
        } catch (IOException e) {
            LOG.error("Failed to load resources '{}' from classloader", name, e);
        }
        // A class-loader I/O failure is logged and treated as no resources found.
        return resources == null ? Collections.emptyList() : resources;
    }

    /**
     * The raw Map lets Properties entries be copied straight in. A file that fails to load adds
     * nothing.
     */
    private static void loadInto(URL url, Map properties) {
        Properties properties1 = loadProperties(url);
        if (properties1 != null) {
            properties.putAll(properties1);
        }
    }

    private static Properties loadProperties(URL url) {
        URLConnection connection;
        try {
            connection = url.openConnection();
            // Turns off URL connection caching, so each load opens the resource afresh.
            connection.setUseCaches(false);
        } catch (IOException e) {
            // Both opening and reading failures return null, which loadInto skips without logging.
            return null;
        }
        try (InputStream inputStream = connection.getInputStream()) {
            Properties properties = new Properties();
            properties.load(inputStream);
            return properties;
        } catch (IOException e) {
            return null;
        }
    }

}
