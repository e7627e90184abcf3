/*
 * Wraps another bundle and forwards object lookups and key enumeration to it, so subclasses can
 * add behaviour around the wrapped bundle.
 */
package de.lanteno.bundle;

import java.util.Enumeration;
import java.util.ResourceBundle;

class DelegatingResourceBundle extends ResourceBundle {
    private final ResourceBundle delegate;

    public DelegatingResourceBundle(ResourceBundle delegate) {
        this.delegate = delegate;
    }

    @Override
    protected Object handleGetObject(String key) {
        // The wrapped bundle's getObject throws MissingResourceException for an unknown key, and
        // that exception passes straight through to the caller.
        return delegate.getObject(key);
    }

    @Override
    public Enumeration<String> getKeys() {
        return delegate.getKeys();
    }
}
