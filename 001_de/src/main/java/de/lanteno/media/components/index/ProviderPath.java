/*
 * Value object pairing a volume provider with a path on its volume; both are required and fixed at
 * construction. Equality and hashing use both fields, so two instances for the same provider and
 * path are interchangeable as map or set keys. parent walks towards the root, and resolve turns
 * the pair into a Folder of the provider's volume.
 */
package de.lanteno.media.components.index;

import static de.lanteno.util.Describer.describe;

import com.google.common.base.Preconditions;

import de.lanteno.content.Folder;
import de.lanteno.content.FsPath;

public class ProviderPath {
    private final VolumeProvider provider;
    private final FsPath path;

    public ProviderPath(VolumeProvider provider, FsPath path) {
        Preconditions.checkNotNull(provider, "Provider must not be null");
        Preconditions.checkNotNull(path, "Path must not be null");
        this.provider = provider;
        this.path = path;
    }

    /**
     * @return the provider
     */
    public VolumeProvider getProvider() {
        return provider;
    }

    /**
     * @return the path
     */
    public FsPath getPath() {
        return path;
    }

    /**
     * Returns null for ROOT instead of asking it for a parent, so a loop that calls parent
     * repeatedly ends with null after reaching the root.
     */
    public ProviderPath parent() {
        return path.equals(FsPath.ROOT) ? null : new ProviderPath(provider, path.getParent());
    }

    /**
     * Resolves against the volume root again on every call; the Folder is not cached.
     */
    public Folder resolve() {
        return provider.getVolume().getRoot().resolveFolderPath(path);
    }

    /**
     * Combines both fields with the usual 31 multiplier, so instances that equals treats as equal
     * also get equal hash codes.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((path == null) ? 0 : path.hashCode());
        result = prime * result + ((provider == null) ? 0 : provider.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ProviderPath other = (ProviderPath) obj;
        if (path == null) {
            if (other.path != null) {
                return false;
            }
        } else if (!path.equals(other.path)) {
            return false;
        }
        if (provider == null) {
            if (other.provider != null) {
                return false;
            }
        } else if (!provider.equals(other.provider)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints the provider name, a colon, then the described path; the cast to Object selects
        // the describe overload for plain objects.
        return String.format("%s:%s", provider.getName(), describe((Object) path));
    }
}
