/*
 * Resolves text keys for a package from resources.properties files with per-language overrides,
 * then expands variables in the result. Base values from every matching file on the class path are
 * merged once at construction. Each language's map is loaded on its first lookup and cached.
 * getText falls back to the key itself, then interpolates by calling getText for each variable,
 * and format feeds the resolved text to MessageFormat.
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

public class TextResources {
    private static Logger logger = LoggerFactory.getLogger(TextResources.class);

    private ClassLoader classLoader;
    private String path;
    private Map<String,String> values = new LinkedHashMap<>();
    private Map<String,Map<String,String>> localizedValues = new LinkedHashMap<>();
    private Locale locale = Locale.getDefault();

    public TextResources(ClassLoader classLoader, String path) {
        this.classLoader = classLoader;
        this.path = path.replace('.', '/');

        List<URL> resources = findResources(this.path + "/resources.properties");
        // putAll lets files later in the class-path order overwrite earlier ones key by key.
        resources.forEach(u -> loadInto(u, values));
    }

    public String getText(String key) {
        return getText(key, locale);
    }

    public String getText(String key, Locale locale) {
        // Only the language part of the locale is used, so Locale.GERMANY reads
        // resources_de.properties.
        String value = lookup(key, locale.getLanguage());
        if (value == null) {
            // An unknown key becomes its own text and is still interpolated.
            value = key;
        }
        logger.trace("Unprocessed value for <{}>='{}'", key, value);
        try {
            // Each variable is treated as a key and passed back through getText, so its value is
            // looked up, defaulted and interpolated in turn.
            value = TextUtils.interpolate(value, (String variable) -> {
                logger.trace("Resolving variable <{}>", variable);
                return getText(variable);
            }, true);
        } catch (Exception e) {
            // interpolate throws its ResourceException without declaring it; the rest passes on
            if (!(e instanceof ResourceException re)) {
                throw e;
            }
            logger.warn("Exception resolving <{}>, resolving to '{}'", value, re.getType(), re);
            return re.getType();
        }

        logger.debug("Resolved <{}>='{}'", key, value);
        return value;
    }

    public String format(String key, Object... args) {
        return format(key, locale, args);
    }

    public String format(String key, Locale locale, Object... args) {
        String formatString = getText(key, locale);
        // MessageFormat gives braces and single quotes in the resolved text special meaning: "{0}
        // items" with 3 yields "3 items".
        return MessageFormat.format(formatString, args);
    }

    public void setLocale(Locale locale) {
        Preconditions.checkNotNull(locale);
        this.locale = locale;
    }

    private String lookup(String key, String locale) {
        // computeIfAbsent caches an empty map as well, so a language without a file triggers only
        // one class-path search.
        String result = localizedValues.computeIfAbsent(locale, this::loadLocalized).get(key);

        if (result == null) {
            // A key missing from the language map falls back to the base values.
            result = this.values.get(key);
        }

        return result;
    }

    private Map<String, String> loadLocalized(String locale) {
        Map<String, String> values = new LinkedHashMap<>();
        List<URL> resources = findResources(path + "/resources_" + locale + ".properties");
        resources.forEach(u -> loadInto(u, values));
        return values;
    }

    private List<URL> findResources(String path) {
        List<URL> ret = null;
        try {
            ret = Collections.list(classLoader.getResources(path));
        } catch (IOException e) {
            logger.error("Failed to load resources '{}' from classloader", path, e);
        }
        // A failing getResources call is logged and treated as if no resources were found.
        return ret == null ? Collections.emptyList() : ret;
    }

    /**
     * Uses a raw Map because Properties is a Map of Object to Object; an unreadable file is
     * skipped and leaves the map unchanged.
     */
    private static void loadInto(URL url, Map hash) {
        Properties p = loadProperties(url);
        if (p == null) {
            return;
        }

        hash.putAll(p);
    }

    private static Properties loadProperties(final URL url) {
        final URLConnection connection;
        try {
            connection = url.openConnection();
            // Turning caching off keeps the connection from reusing cached content, such as an
            // already opened jar.
            connection.setUseCaches(false);
        } catch (IOException ignore) {
            return null; // ignore any exceptions for this file
        }

        try (InputStream is = connection.getInputStream()) {
            Properties properties = new Properties();
            // Properties.load(InputStream) decodes the file as ISO 8859-1.
            properties.load(is);
            return properties;
        } catch (IOException e) {
            return null;
        }
    }
}
