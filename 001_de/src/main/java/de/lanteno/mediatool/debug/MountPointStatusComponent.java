/*
 * Pairs VolumeNameResolver as the model task with MountPointDetailsPanel as the view. Its mount
 * point starts as null and is set afterwards through setMountPointSource, which returns this so it
 * can be chained.
 */
package de.lanteno.mediatool.debug;

import de.lanteno.media.components.index.MountPoint;
import de.lanteno.ui.ComponentProvider;
import de.lanteno.ui.InjectedField;

public class MountPointStatusComponent extends ComponentProvider<VolumeNameResolver, MountPointDetailsPanel> {

    @InjectedField
    private MountPoint mountPointSource;

    public MountPointStatusComponent() {
        super(VolumeNameResolver.class, MountPointDetailsPanel.class);
    }

    public MountPointStatusComponent setMountPointSource(MountPoint mountPointSource) {
        this.mountPointSource = mountPointSource;
        return this;
    }
}
