/*
 * Defines the mount-point debug tab. MountPointUpdater is named as the model task and
 * MountPointTablePanel as the view for ComponentProvider. The mount-point registry and the status
 * factory given to the constructor are kept as @InjectedField fields and exposed through plain
 * getters.
 */
package de.lanteno.mediatool.debug;

import de.lanteno.media.components.index.MountPointRegistry;
import de.lanteno.ui.ComponentProvider;
import de.lanteno.ui.InjectedField;

public class IndexMountComponent extends ComponentProvider<MountPointUpdater, MountPointTablePanel> {

    @InjectedField
    private final MountPointRegistry indexSource;

    @InjectedField
    private final MountPointStatusFactory volumeResolver;

    public IndexMountComponent(MountPointRegistry indexSource, MountPointStatusFactory volumeResolver) {
        super(MountPointUpdater.class, MountPointTablePanel.class);
        this.indexSource = indexSource;
        this.volumeResolver = volumeResolver;
    }

    /**
     * Returns the registry passed to the constructor; it creates nothing.
     */
    public MountPointRegistry createInjector() {
        return indexSource;
    }

    public MountPointStatusFactory getVolumeResolver() {
        return volumeResolver;
    }
}
