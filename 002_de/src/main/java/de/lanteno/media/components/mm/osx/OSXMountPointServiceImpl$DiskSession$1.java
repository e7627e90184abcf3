/*
 * Native callback for a disk-disappeared event that hands the disk to the service that owns its
 * session.
 */
package de.lanteno.media.components.mm.osx;

import com.sun.jna.Pointer;

import de.lanteno.apple.frameworks.diskarbitration.DADisk;
import de.lanteno.apple.frameworks.diskarbitration.DiskArbitration;

class OSXMountPointServiceImpl$DiskSession$1 implements DiskArbitration.DADiskDisappearedCallback {
    OSXMountPointServiceImpl$DiskSession$1(OSXMountPointServiceImpl$DiskSession session) {
        this.session = session;
    }

    final OSXMountPointServiceImpl$DiskSession session;

    @Override
    public void invoke(DADisk disk, Pointer context) {
        try {
            // Passes the disk and null as the third argument to the service through access$5400.
            OSXMountPointServiceImpl.access$5400(this.session.service, disk, null);
        } catch (Throwable e) {
            this.session.service.logger.error("Exception in DADiskDisappearedCallback", e);
        }

    }
}
