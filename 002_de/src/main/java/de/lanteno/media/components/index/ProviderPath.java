package de.lanteno.media.components.index;

import com.google.common.base.Preconditions;

import de.lanteno.content.Folder;
import de.lanteno.content.FsPath;

/**
 * Combination of a volume and a path within that volume to give consumers a way
 * to reference this.
 */
public class ProviderPath {

    private final FileSystemProvider provider;
    private final FsPath path;

    /**
     * Both parts are checked for null here, so the null branches in hashCode and equals never
     * apply.
     */
    public ProviderPath(FileSystemProvider fileSystemProvider, FsPath path) {
        Preconditions.checkNotNull(fileSystemProvider, "Provider must not be null");
        Preconditions.checkNotNull(path, "Path must not be null");
        this.provider = fileSystemProvider;
        this.path = path;
    }

    public FileSystemProvider getProvider() {
        return this.provider;
    }

    public FsPath getPath() {
        return this.path;
    }

    /**
     * Returns an {@link ProviderPath} of the parent path or null if the current
     * {@link ProviderPath} is the root {@link ProviderPath}
     * 
     * @return the parent path, or <code>null</code>
     */
    public ProviderPath getParent() {
        // Only the root itself yields null. Any other path gets a parent from path.getParent() on
        // the same provider.
        return path.equals(FsPath.ROOT) ? null
                : new ProviderPath(provider, path.getParent());
    }

    /**
     * Resolves against the provider's storage root on each call. Nothing is cached.
     */
    public Folder getNode() {
        Folder rootNode = provider.getStorage().getRoot();
        Folder node = rootNode.resolveFolderPath(path);
        return node;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((path == null) ? 0 : path.hashCode());
        result = prime * result + ((provider == null) ? 0 : provider.hashCode());
        return result;
    }

    /**
     * Equal when both provider and path are equal. The exact class check means a subclass instance
     * never equals a ProviderPath.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ProviderPath other = (ProviderPath) obj;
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
        // Rendered as the provider name, a colon, then the path.
        return provider.getName() + ":" + path;
    }
}
