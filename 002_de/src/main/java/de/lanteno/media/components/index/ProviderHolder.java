/*
 * Wraps one FileSystemProvider and rejects null at construction with a NullPointerException.
 * toString uses the runtime class's simple name, so a ProviderView prints as
 * ProviderView{provider=...} with the provider's own toString inside.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;

public class ProviderHolder {

    private final FileSystemProvider provider;

    ProviderHolder(FileSystemProvider provider) {
        Preconditions.checkNotNull(provider, "provider is null");
        this.provider = provider;
    }

    public FileSystemProvider getProvider() {
        return this.provider;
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
