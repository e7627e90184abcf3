/*
 * Loads the resource bundle named baseName + ".resources" through the given class loader, wraps it
 * with fallback keys and resolves message keys by expanding variables in each value through
 * further lookups in the same bundle. The constructor loads the bundle for the default locale, and
 * setLocale reloads it only when the locale differs. format resolves a key and then fills
 * MessageFormat placeholders, and getSoundStream reads WAV files stored under the bundle's base
 * path.
 */
package de.lanteno.base;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.lanteno.bundle.FallbackBundles;

public class Messages {

    static Logger     log = LoggerFactory.getLogger(Messages.class);

    private ClassLoader   classLoader;
    private ResourceBundle bundle;
    private String         baseName;

    public Messages(ClassLoader classLoader, String baseName) {
        this.classLoader = classLoader;
        this.baseName = baseName;
        loadBundle(Locale.getDefault());
    }

    private void loadBundle(Locale aLocale) {
        final ResourceBundle rawBundle = ResourceBundle.getBundle(baseName + ".resources", aLocale, classLoader);
        bundle = FallbackBundles.withFallbackKeys(rawBundle);
    }


    public void setLocale(Locale locale) {
        if (!locale.equals(bundle.getLocale()))
            loadBundle(locale);
        // else dont reset bundle
    }

    public String resolve(final String key) {

        String unprocessed = bundle.getString(key);
        log.trace("Unprocessed value for <{}>='{}'", key, unprocessed);
        // Each variable found in the value goes to VariableResolver, which calls resolve again, so
        // nested references are expanded too.
        String result = TextUtils.interpolate(unprocessed, new VariableResolver(this), true);
        log.debug("Resolved <{}>='{}'", key, result);
        return result;
    }


    public String format(String key, Object... args) {
        String value = resolve(key);
        return MessageFormat.format(value, args);
    }


    public InputStream getSoundStream(String name) {
        // For example, baseName "de.app" and name "ping" give the path "de/app/sounds/ping.wav".
        String path = baseName.replace('.', '/') + "/sounds/" + name + ".wav";
        return new BufferedInputStream(classLoader.getResourceAsStream(path));
    }


    public ResourceBundle getBundle() {
        return bundle;
    }
}
