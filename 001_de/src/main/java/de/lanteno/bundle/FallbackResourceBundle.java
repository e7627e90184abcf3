package de.lanteno.bundle;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Resolves keys through the delegate bundle, then the fallback bundle. A key missing in both
 * resolves to the key string itself.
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
            return super.handleGetObject(key);
        } catch (MissingResourceException e) {
            // Not in the delegate: the fallback is asked next.
        }
        try {
            // getKeys still lists the delegate's keys, not the fallback's.
            return fallback.getObject(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
