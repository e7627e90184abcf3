/*
 * Immutable value pairing a MediaProvider with an FsPath, both checked non-null at construction.
 * equals and hashCode cover both fields, so two locations match only when both the provider and
 * the path are equal, which makes instances usable as map keys.
 */
package de.lanteno.media.components.mediamanager;

import com.google.common.base.Preconditions;

import de.lanteno.content.Folder;

import de.lanteno.content.FsPath;

import de.lanteno.util.StringUtil;

public class ProviderLocation {

    private final MediaProvider provider;

    private final FsPath path;

    public ProviderLocation(MediaProvider provider, FsPath path) {

        Preconditions.checkNotNull(provider, "Provider must not be null");
        Preconditions.checkNotNull(path, "Path must not be null");

        this.provider = provider;
        this.path = path;
    }

    public MediaProvider getProvider() {
        return provider;
    }

    public FsPath getPath() {
        return path;
    }

    public ProviderLocation getParent() {
        // Returns null at ROOT, so a loop that walks up through parents ends there.
        return path.equals(FsPath.ROOT) ? null : new ProviderLocation(provider, path.getParent());
    }

    public Folder getItem() {
        // Resolves the path through the provider's volume directory index at call time, so the
        // result follows the index's current state.
        return provider.getStore().getDirectoryIndex().get(path);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Combines both fields with the usual 31 multiplier, which agrees with equals comparing
        // both fields.
        result = prime * result + ((path == null) ? 0 : path.hashCode());
        result = prime * result + ((provider == null) ? 0 : provider.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // An exact class comparison rather than instanceof, so a subclass instance never equals a
        // ProviderLocation.
        if (getClass() != obj.getClass())
            return false;
        ProviderLocation other = (ProviderLocation) obj;
        if (path == null) {
            if (other.path != null)
                return false;
        } else if (!path.equals(other.path))
            return false;
        if (provider == null) {
            if (other.provider != null)
                return false;
        } else if (!provider.equals(other.provider))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Produces provider identifier, a colon, then the display form of the path.
        return provider.getIdentifier() + ":" + StringUtil.toDisplayString((Object) path);
    }
}
