/*
 * Keeps the injected mount-point registry and status factory. Each createComponent call returns a
 * new IndexMountComponent that shares these two instances.
 */
package de.lanteno.mediatool.debug;

import de.lanteno.media.components.index.MountPointRegistry;

import javax.inject.Inject;

public class IndexMountFactory {

    private final MountPointRegistry indexSource;

    private final MountPointStatusFactory volumeResolver;

    @Inject
    public IndexMountFactory(MountPointRegistry indexSource, MountPointStatusFactory volumeResolver) {
        this.indexSource = indexSource;
        this.volumeResolver = volumeResolver;
    }

    public IndexMountComponent createComponent() {
        return new IndexMountComponent(indexSource, volumeResolver);
    }
}
