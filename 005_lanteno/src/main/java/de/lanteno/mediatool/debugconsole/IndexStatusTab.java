/*
 * Tab descriptor that pairs IndexStatusController with IndexStatusView through the
 * ExportDialogBase base. It carries the mount point registry and the mount point tab factory as
 * injected fields for those parts.
 */
package de.lanteno.mediatool.debugconsole;

import de.lanteno.media.components.index.MountPointRegistry;
import de.lanteno.mvc.ExportDialogBase;
import de.lanteno.mvc.InjectedField;

public class IndexStatusTab extends ExportDialogBase<IndexStatusController, IndexStatusView> {
    /**
     * Marked for injection into the paired controller or view.
     */
    @InjectedField
    private final MountPointRegistry registry;

    @InjectedField
    private final MountPointStatusTabFactory mountPointTabFactory;

    /**
     * Both values are fixed here and exposed by read-only getters.
     */
    public IndexStatusTab(
            MountPointRegistry registry,
            MountPointStatusTabFactory mountPointTabFactory) {
        super(IndexStatusController.class, IndexStatusView.class);
        this.registry = registry;
        this.mountPointTabFactory = mountPointTabFactory;
    }

    public MountPointRegistry getRegistry() {
        return registry;
    }

    public MountPointStatusTabFactory getMountPointTabFactory() {
        return mountPointTabFactory;
    }
}
