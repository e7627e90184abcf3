/*
 * Tab descriptor pairing MountPointDetails with MountPointStatusPanel through the ExportDialogBase
 * base. The mount point is set before the tab is built.
 */
package de.lanteno.mediatool.debugconsole;

import de.lanteno.media.components.index.MountPoint;
import de.lanteno.mvc.ExportDialogBase;
import de.lanteno.mvc.InjectedField;

public class MountPointStatusTab extends ExportDialogBase<MountPointDetails, MountPointStatusPanel> {
    /**
     * Injected into the paired parts, where the MountPointDetails constructor takes it.
     */
    @InjectedField
    private MountPoint mountPoint;

    public MountPointStatusTab() {
        super(MountPointDetails.class, MountPointStatusPanel.class);
    }

    /**
     * Returns this, so the setter can be chained with other descriptor calls.
     */
    public MountPointStatusTab setMountPoint(MountPoint mountPoint) {
        this.mountPoint = mountPoint;
        return this;
    }
}
