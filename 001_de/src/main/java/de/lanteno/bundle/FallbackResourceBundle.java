package de.lanteno.bundle;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Resolves keys only through the fallback bundle. A key missing there resolves to the key string
 * itself.
 */
class FallbackResourceBundle extends DelegatingResourceBundle {

    final ResourceBundle fallback;

    FallbackResourceBundle(ResourceBundle delegate, ResourceBundle fallback) {
        super(delegate);
        this.fallback = fallback;
    }

    @Override
    protected Object handleGetObject(String key) {
        try {
            // getKeys still lists the delegate's keys, not the fallback's.
            return fallback.getObject(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
