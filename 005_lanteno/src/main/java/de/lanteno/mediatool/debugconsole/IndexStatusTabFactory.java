/*
 * Creates a new IndexStatusTab on each call, passing it the same injected registry and mount point
 * tab factory.
 */
package de.lanteno.mediatool.debugconsole;

import de.lanteno.media.components.index.MountPointRegistry;

import javax.inject.Inject;

public class IndexStatusTabFactory {
    private final MountPointRegistry mountPointRegistry;
    private final MountPointStatusTabFactory mountPointTabFactory;

    @Inject
    public IndexStatusTabFactory(
            MountPointRegistry mountPointRegistry,
            MountPointStatusTabFactory mountPointTabFactory) {
        this.mountPointRegistry = mountPointRegistry;
        this.mountPointTabFactory = mountPointTabFactory;
    }

    /**
     * A new descriptor per call that shares the factory's two collaborators.
     */
    public IndexStatusTab createStatusTab() {
        return new IndexStatusTab(mountPointRegistry, mountPointTabFactory);
    }
}
