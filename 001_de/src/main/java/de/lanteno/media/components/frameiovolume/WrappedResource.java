/*
 * Supplies the FsNode plumbing shared by the Frame.io nodes in this package: parent links, volume
 * access and path building. Most other node operations throw UnsupportedOperationException.
 * Subclasses provide getName and getResourceId, and both path forms are derived from these.
 */
package de.lanteno.media.components.frameiovolume;

import de.lanteno.content.FsNode;
import de.lanteno.content.FsPath;
import de.lanteno.content.Folder;
import de.lanteno.content.MoveOption;
import de.lanteno.content.Volume;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.util.Date;

import lombok.SneakyThrows;

/**
 * Common base for Frame.io nodes. It holds the wrapped REST resource, the owning volume and the
 * parent folder. exists, isHidden, isSymlink and canWrite return fixed values, not server state.
 */
public abstract class WrappedResource<T> implements FsNode {

    /**
     * Package-visible, so subclasses and the package's folder classes can read the wrapped
     * resource and call the volume directly.
     */
    final T resource;
    final FrameIoVolume volume;
    /**
     * Null marks a node with no parent; getPath then starts from FsPath.ROOT.
     */
    private final Folder parent;

    WrappedResource(T resource, FrameIoVolume volume, Folder parent) {
        this.resource = resource;
        this.volume = volume;
        this.parent = parent;
    }

    public abstract String getResourceId();

    public T getResource() {
        return resource;
    }

    /**
     * These are defaults for plain nodes; FrameIoResource overrides isDirectory to return true.
     */
    @Override
    public boolean isDirectory() {
        return false;
    }

    @Override
    public Folder getContainingFolder() {
        return getParent();
    }

    @Override
    public boolean isFile() {
        return false;
    }

    @Override
    public FsPath getPath() {
        // Builds an id-based path from the parent's path plus this node's resource id. For
        // example, a node with id a7 under a parent at /p1 yields /p1/a7. Without a parent, the id
        // is resolved against FsPath.ROOT.
        return FsPath.resolve(parent != null ? parent.getPath() : FsPath.ROOT, getResourceId());
    }

    // path made of display names instead of resource ids
    public FsPath getNamePath() {
        // Walks up through Frame.io parents using display names. At the first parent that is not a
        // FrameIoResource it switches to that parent's own getPath, so the upper part of the
        // result need not be name-based.
        if (parent instanceof FrameIoResource) {
            return FsPath.resolve(((FrameIoResource) parent).getNamePath(), getName());
        } else {
            return FsPath.resolve(parent.getPath(), getName());
        }
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public boolean isSymlink() {
        return false;
    }

    @Override
    public boolean canWrite() {
        return true;
    }

    @Override
    @SneakyThrows
    public void delete() {
        throw new UnsupportedEncodingException();
    }

    @Override
    public boolean isWritable() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void moveTo(FsNode target, MoveOption... moveOptions) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Folder getParent() {
        return parent;
    }

    /**
     * Returns the FrameIoVolume given at construction, typed as the generic Volume.
     */
    @Override
    public Volume getFileSystem() {
        return volume;
    }

    @Override
    public Date getCreationTime() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Date getLastModifiedTime() {
        throw new UnsupportedOperationException();
    }

    @Override
    public URI toUri() {
        throw new UnsupportedOperationException();
    }

    @Override
    public URL toUrl(String... strings) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T adaptTo(Class<T> aClass) {
        throw new UnsupportedOperationException();
    }
}
