/*
 * Base type for events that carry one volume provider. The constructor rejects null, so
 * getProvider never returns null; subclasses only pass the provider up.
 */
package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;

public class ProviderHolder {
    private final VolumeProvider provider;

    ProviderHolder(VolumeProvider provider) {
        Preconditions.checkNotNull(provider, "provider is null");
        this.provider = provider;
    }

    /**
     * @return the provider
     */
    public VolumeProvider getProvider() {
        return provider;
    }

    @Override
    public String toString() {
        // Uses the runtime class name, so a subclass prints as, for example,
        // ProviderShutdownEvent{provider=...}.
        StringBuilder sb = new StringBuilder(getClass().getSimpleName());
        sb.append('{');
        sb.append("provider=").append(provider);
        sb.append('}');
        return sb.toString();
    }
}
