/*
 * Builds a chain of property layers. The base layer comes from application.properties found under
 * the base package on the class path and in an optional directory. Then one layer per active
 * profile is stacked on top, each holding the previous layer as its parent. Lookups start at the
 * newest profile layer and fall back through the parents, so later profiles override earlier ones
 * and the base. Values are converted to the caller's type through a converter each layer creates
 * on first need.
 */
package de.lanteno.base;

import com.google.common.base.Strings;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyLoader implements Environment {
    private static Logger log = LoggerFactory.getLogger(PropertyLoader.class);

    private final ClassLoader classLoader;
    private final String basePackage;
    private final File directory;
    private final String profile;
    /**
     * The next older layer, null only for the base layer.
     */
    private final PropertyLoader parent;
    private final PropertySource2<?> source;
    /**
     * Null until getConverter first runs.
     */
    private DefaultConversionService converter;

    private PropertyLoader(ClassLoader classLoader, String basePackage, File directory, String fileName) {
        this(classLoader, basePackage, directory, fileName, null, null);
    }

    private PropertyLoader(ClassLoader classLoader, String basePackage, File directory, String fileName, String profile,
                           PropertyLoader parent) {
        this.classLoader = classLoader;
        this.basePackage = basePackage;
        this.directory = directory;
        this.profile = profile;
        this.parent = parent;
        // Must run last because buildSource reads profile, basePackage, directory and classLoader,
        // which are set above.
        this.source = buildSource(fileName);
    }

    public static Environment load(@Nonnull ClassLoader classLoader, @Nonnull String basePackage) {
        return load(classLoader, basePackage, null);
    }

    public static Environment load(@Nonnull ClassLoader classLoader, @Nonnull String basePackage,
                                   @Nullable String directory) {

        // Profiles already held by ActiveProfiles take priority. Only when that array is empty
        // does the base layer's de.lanteno.config.profiles.active setting supply them.
        String[] profiles = ActiveProfiles.getInstance().getActiveProfiles();
        File dir = directory != null ? new File(directory) : null;

        PropertyLoader pl;

        try {
            pl = new PropertyLoader(classLoader, basePackage, dir, "application");
        } catch (Exception e) {
            log.error("Couldn't load application properties", e);
            // Any failure building the base layer makes load return null instead of an
            // Environment, so callers must check.
            return null;
        }
        if (profiles.length == 0) {
            final String profileStr = pl.getString("de.lanteno.config.profiles.active");
            // The setting is stripped of whitespace and split on commas before it is stored. The
            // array is then read again so the loop below sees the new profiles.
            if (TextUtils.hasNonWhitespace(profileStr)) {
                ActiveProfiles.getInstance().setActiveProfiles(
                        TextUtils.splitCommas(TextUtils.removeWhitespace(profileStr)));
                profiles = ActiveProfiles.getInstance().getActiveProfiles();
            }
        }
        if (profiles.length > 0) {
            log.info("Active profiles: {}", String.join(", ", profiles));
        }
        // Each profile layer wraps the previous one, so the last listed profile is searched first.
        // A profile with no files still adds an empty layer. A layer whose construction throws is
        // skipped, and the chain keeps its previous head.
        for (String profile : profiles) {
            try {
                pl = new PropertyLoader(classLoader, basePackage, dir, "application", profile, pl);
            } catch (Exception e) {
                log.debug("Couldn't load properties file: {}", e.getMessage());
            }
        }
        return pl;
    }

    private static String resourceName(String basePackage, String ext) {
        // Turns dots into slashes and appends the extension. For example
        // "de.lanteno.app.application" with "properties" gives
        // de/lanteno/app/application.properties.
        return basePackage.replace('.', '/') + "." + ext;
    }

    private static void loadInto(URL resource, Properties into) {
        // A resource that cannot be read is skipped silently. Keys from later resources overwrite
        // the same keys from earlier ones.
        Properties props = loadProperties(resource);

        if (props != null) {
            into.putAll(props);
        }
    }

    private static Properties loadProperties(URL resource) {
        Properties properties;
        URLConnection con;
        try {
            con = resource.openConnection();
            // Disables connection caching so each load reads the resource afresh.
            con.setUseCaches(false);
        } catch (IOException e) {
            return null;
        }
        InputStream inputStream;
        try {
            inputStream = con.getInputStream();

            try {
                properties = new Properties();
                properties.load(inputStream);
            } finally {
              // Closed in finally so the stream is released even when parsing fails. Any
              // IOException then makes the whole load return null.
              inputStream.close();
            }
        } catch (IOException e) {
            return null;
        }
        return properties;
    }

    private PropertySource2<?> buildSource(String fileName) {
        List<URL> resources = new ArrayList<>();

        String name;
        // The layer name is fileName alone for the base and fileName#profile otherwise, e.g.
        // application#dev. It labels the source in logs and decides PropertySource2 equality.
        if (Strings.isNullOrEmpty(profile)) {
            name = fileName;
        } else {
            name = fileName + "#" + profile;
        }
        // Class path resources load first and the directory file last, so the directory wins for a
        // shared key. Among several class path copies, the last one enumerated wins.
        resources.addAll(findClasspathResources(fileName, profile));
        resources.addAll(findFileResources(fileName, profile));

        Properties props = new Properties();
        
        resources.forEach(resource -> loadInto(resource, props));
        return new MapPropertySource(name, props);
    }

    @Override
    public boolean contains(@Nonnull String key) {
        boolean contains = source.containsKey(key);

        if (!contains && this.parent != null) {
            return this.parent.contains(key);
        } else {
            return contains;
        }
    }

    @Override
    public String getString(@Nonnull String key) {
        return get(key, String.class);
    }

    @Nonnull
    @Override
    public String getStringOrDefault(@Nonnull String key, @Nonnull String def) {
        String result = getString(key);

        return result != null ? result : def;
    }

    @Override
    public <T> T get(@Nonnull String key, @Nonnull Class<T> expectedType) {

        if (log.isTraceEnabled()) {
            log.trace("Searching for key '{}' in PropertySource '{}'", key, this.source.getName());
        }
        // A layer lacking the key defers wholly to its parent, which also does the conversion.
        if (!this.source.containsKey(key) && this.parent != null) {
            return this.parent.get(key, expectedType);
        }

        // Reached when this layer has the key or is the base layer. A base-layer miss yields null.
        Object result = this.source.lookup(key);
        if (result != null) {
            if (log.isDebugEnabled()) {
                log.debug("Found key '{}' in PropertySource '{}' with value '{}'", key, this.source.getName(), result);
            }
            return convert(result, expectedType);
        } else {
            if (log.isTraceEnabled()) {
                log.trace("Could not find key '{}' in any property source", key);
            }
            return null;
        }
    }

    @Nonnull
    @Override
    public <T> T getOrDefault(@Nonnull String key, @Nonnull Class<T> expectedType, @Nonnull T def) {
        T result = get(key, expectedType);

        return result != null ? result : def;
    }

    @Nonnull
    @Override
    public String getRequiredString(@Nonnull String key) {
        String result = getString(key);

        if (result == null) {
            throw new IllegalStateException("Required key '" + key + "' not found");
        }
        return result;
    }

    @Nonnull
    @Override
    public <T> T getRequired(@Nonnull String key, @Nonnull Class<T> expectedType) {
        T result = get(key, expectedType);

        if (result == null) {
            throw new IllegalStateException("Required key '" + key + "' not found");
        }
        return result;
    }
    
    @SuppressWarnings("unchecked")
    private <T> T convert(Object result, Class<T> expectedType) {
        // A null type returns the raw value. Values that ClassUtils.isAssignableValue accepts for
        // the type skip the converter.
        if (expectedType == null) return (T)result;

        if (ClassUtils.isAssignableValue(expectedType, result)) {
            return (T)result;
        }
        // Otherwise the value goes to DefaultConversionService. For example "8080" asked for as
        // Integer.class becomes 8080, and unconvertible input throws IllegalArgumentException.
        return getConverter().convert(result, expectedType);
    }

    /**
     * Creates the converter on first use, checking again under this layer's lock after the
     * unlocked check.
     */
    private ObjectAdapter getConverter() {
        if (this.converter == null) {
            synchronized (this) {
                if (this.converter == null) {
                    this.converter = new DefaultConversionService();
                }
            }
        }
        return this.converter;
    }
    
    private List<URL> findFileResources(String fileName, String profile) {
        String file;
        if (Strings.isNullOrEmpty(profile)) {
            file = fileName + ".properties";
        } else {
            // Profile files use an underscore, e.g. application_dev.properties. A null directory
            // resolves the name against the working directory.
            file = fileName + "_" + profile + ".properties";
        }
        File resourceFile = new File(directory, file);

        if (resourceFile.exists()) {
            try {
                URL resourceUrl = resourceFile.toURI().toURL();

                return Collections.singletonList(resourceUrl);

            } catch (MalformedURLException e) {
                return Collections.emptyList();
            }

        } else {
            return Collections.emptyList();
        }
    }

    private List<URL> findClasspathResources(String fileName, String profile) {
        String resourceName;
        if (Strings.isNullOrEmpty(profile)) {
            resourceName = PropertyLoader.resourceName(basePackage + "." + fileName, "properties");
        } else {
            resourceName = PropertyLoader.resourceName(basePackage + "." + fileName + "_" + profile, "properties");
        }
        Enumeration<URL> resources = null;
        try {
            // getResources returns every match on the class loader's search path, so several
            // entries can each contribute a copy. An I/O failure is logged and treated as nothing
            // found.
            resources = classLoader.getResources(resourceName);
        } catch (IOException e) {
            log.error("Failed to load resources '{}' from classloader", resourceName, e);
        }
        return resources == null ? Collections.emptyList() : Collections.list(resources);
    }
}
