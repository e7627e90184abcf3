/*
 * Base for typed wrappers around a single MediaProvider, rejected as null at construction.
 * Subclasses add only their type, and toString prints the subclass name, for example
 * ItemsProvider{provider=...}.
 */
package de.lanteno.media.components.mediamanager;

import com.google.common.base.Preconditions;

public class ProviderHolder {

    private final MediaProvider provider;

    ProviderHolder(MediaProvider provider) {

        Preconditions.checkNotNull(provider, "provider is null");

        this.provider = provider;
    }

    public MediaProvider getProvider() {
        return provider;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(getClass().getSimpleName());
        builder.append('{');
        builder.append("provider=").append(provider);
        builder.append('}');
        return builder.toString();
    }
}
