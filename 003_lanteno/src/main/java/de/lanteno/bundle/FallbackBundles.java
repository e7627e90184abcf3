package de.lanteno.bundle;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Utility class to get some fallback behaviour for resource bundles.
 */
public class FallbackBundles {

    /**
     * Enables fallback behaviour for keys that cannot be found in the given resource bundle. If the
     * wrapped bundle does not contain a {@link MissingResourceException} will be thrown. The
     * wrapper however will not throw any of these exceptions but will rather return the requested
     * key as value. The returned String does neither contains a failure marker like {@code ???} nor
     * does the value yield an {@link UnsupportedOperationException} when calling
     * {@link ResourceBundle#getKeys()}.
     *
     * @param bundle
     *            the bundle to wrap
     * @return a wrapped resource bundle that will return the requested key as the respective value
     *         if the requested key cannot be found in the provided bundle resource file
     */
    public static ResourceBundle withFallbackKeys(ResourceBundle bundle) {
        // The wrapper gets no parent bundle, so every lookup resolves through the wrapped bundle
        // and that bundle's own parents.
        return new DelegatingBundle(bundle) {

            @Override
            protected Object handleGetObject(String key) {
                try {
                    return bundle.getObject(key);
                } catch (MissingResourceException e) {
                    // A key missing from the wrapped bundle and its parents comes back as its own
                    // value. For example, "title.save" yields "title.save".
                    return key;
                }
            }

        };
    }

    /**
     * Passes lookups and key enumeration straight to the wrapped bundle. getKeys returns exactly
     * the delegate's keys.
     */
    private static class DelegatingBundle extends ResourceBundle {

        private final ResourceBundle delegate;

        /**
         * Creates a new instance that delegates calls to the provided bundle.
         *
         * @param delegate
         *            the bundle to delegate to
         */
        public DelegatingBundle(ResourceBundle delegate) {
            this.delegate = delegate;
        }

        @Override
        protected Object handleGetObject(String key) {
            return delegate.getObject(key);
        }

        @Override
        public Enumeration<String> getKeys() {
            return delegate.getKeys();
        }

    }

}
