/*
 * Handles device-change window messages from the WindowMessageLoop and routes them to the
 * VolumeManager. wParam carries the DBT event code, and lParam a DEV_BROADCAST structure whose
 * header type decides how the affected drives are found: volume broadcasts by unit list, handle
 * broadcasts by the notification handle each removable LogicalDrive registered. Removal requests,
 * locks and dismounts release the matching WatchedVolume watchers, and their failures register
 * them again. Arrivals and completed removals add or drop mount points and drives. Every message
 * is finally passed to DefWindowProc.
 */
package de.lanteno.media.components.mm.volume;

import de.lanteno.jni.Pointer;
import de.lanteno.jni.win32.Dbt;
import de.lanteno.jni.win32.Guiddef;
import de.lanteno.jni.win32.WindowMessageLoop;
import de.lanteno.jni.win32.Winuser;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class WindowMessageHandler implements WindowMessageLoop.MessageHandler {
    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Never reassigned after construction; every lookup and mount-point change goes through it.
     */
    private VolumeManager listener;

    WindowMessageHandler(VolumeManager listener) {
        this.listener = listener;
    }

    @Override
    public long handle(Pointer<?> hWnd, Winuser.WindowMessage msg, Pointer<?> wParam, Pointer<?> lParam) {
        // The event code is the raw wParam value; unknown codes give null and go straight to the
        // default handling.
        Dbt.DBTMessage dbt = Dbt.DBTMessage.fromValue((int) wParam.getPeer());
        if (dbt == null) {
            log.debug("Ignoring unknown dbt message: {}", msg.value());
            return Winuser.DefWindowProc(hWnd, (short) msg.value(), wParam, lParam);
        }
        // Every handled event reads a DEV_BROADCAST header from lParam, so messages without one
        // are not inspected.
        if (lParam == null) {
            log.debug("Ignoring message without lParam: {}", dbt);
            return Winuser.DefWindowProc(hWnd, (short) msg.value(), wParam, lParam);
        }
        log.debug("dbt message: {}", dbt);
        switch (dbt) {
            case DBT_CUSTOMEVENT:
                Guiddef.GUID guid = getEventGuid(lParam);
                if (guid != null) {
                    handleCustomEvent(guid, getDrivesForDevice(lParam));
                }
                break;
            case DBT_DEVICEREMOVECOMPLETE:
                getDrivesForDevice(lParam).forEach(listener::removeLogicalDrive);
                break;
            case DBT_DEVICEQUERYREMOVE:
                // A query-remove releases the watchers of the affected volumes; if the removal is
                // then refused, the QUERYREMOVEFAILED case registers them again.
                listener.findMountPoints(getDrivesForDevice(lParam)).forEach(WatchedVolume::onReleased);
                break;
            case DBT_DEVICEQUERYREMOVEFAILED:
                listener.findMountPoints(getDrivesForDevice(lParam)).forEach(WatchedVolume::onRegistered);
                break;
            case DBT_DEVICEARRIVAL:
                // Arrived drives are resolved from the volume unit list, and each created mount
                // point is added.
                listener.createMountPoints(getArrivedDrives(lParam)).forEach(listener::addMountPoint);
                break;
        }
        // Handled and ignored messages alike return the default result.
        return Winuser.DefWindowProc(hWnd, (short) msg.value(), wParam, lParam);
    }

    private void handleCustomEvent(Guiddef.GUID guid, List<LogicalDrive> drives) {
        // Lock and dismount pair with their failure events the same way as query-remove and its
        // failure: release first, then register again if the operation fails.
        if (Winuser.VOLUME_LOCK_GUID.get().equals(guid)) {
            log.debug("GUID_IO_VOLUME_LOCK: {}", guid);
            listener.findMountPoints(drives).forEach(WatchedVolume::onReleased);
        } else if (Winuser.VOLUME_LOCK_FAILED_GUID.get().equals(guid)) {
            log.debug("GUID_IO_VOLUME_LOCK_FAILED: {}", guid);
            listener.findMountPoints(drives).forEach(WatchedVolume::onRegistered);
        } else if (Winuser.VOLUME_DISMOUNT_GUID.get().equals(guid)) {
            log.debug("GUID_IO_VOLUME_DISMOUNT: {}", guid);
            listener.findMountPoints(drives).forEach(WatchedVolume::onReleased);
        } else if (Winuser.VOLUME_DISMOUNT_FAILED_GUID.get().equals(guid)) {
            log.debug("GUID_IO_VOLUME_DISMOUNT_FAILED: {}", guid);
            listener.findMountPoints(drives).forEach(WatchedVolume::onRegistered);
        } else if (Winuser.VOLUME_PHYSICAL_CONFIGURATION_CHANGE_GUID.get().equals(guid)) {
            log.debug("GUID_IO_VOLUME_PHYSICAL_CONFIGURATION_CHANGE: {}", guid);
            // Each volume from createMountPoints goes to createMountPoint if it is unavailable and
            // to findMountPoint if it is available; the results are not used here.
            listener.createMountPoints(drives).forEach(volume -> {
                if (!volume.isAvailable()) {
                    listener.createMountPoint(volume.getLogicalDrive());
                } else {
                    listener.findMountPoint(volume.getLogicalDrive());
                }
            });
        } else if (Winuser.MEDIA_ARRIVAL_GUID.get().equals(guid)) {
            log.debug("GUID_IO_MEDIA_ARRIVAL: {}", guid);
            listener.createMountPoints(drives).forEach(volume -> listener.findMountPoint(volume.getLogicalDrive()));
        } else if (Winuser.MEDIA_REMOVAL_GUID.get().equals(guid)) {
            log.debug("GUID_IO_MEDIA_REMOVAL: {}", guid);
            // Media removal looks up existing mount points and passes each one's drive to
            // createMountPoint.
            listener.findMountPoints(drives).forEach(volume -> listener.createMountPoint(volume.getLogicalDrive()));
        } else if (Winuser.VOLUME_MOUNT_GUID.get().equals(guid)) {
            log.debug("GUID_IO_VOLUME_MOUNT: {}", guid);
            listener.createMountPoints(drives).forEach(volume -> listener.addMountPoint(volume));
        } else {
            log.debug("DBT_CUSTOMEVENT guid: {}", guid);
        }
    }

    private Guiddef.GUID getEventGuid(Pointer<?> lParam) {
        // Only handle-type broadcasts carry an event GUID; for any other type null is returned and
        // the custom event is dropped.
        Dbt.DEV_BROADCAST_HDR dbg = lParam.asPointer(Dbt.DEV_BROADCAST_HDR.class).get();
        Dbt.DBTDeviceType type = Dbt.DBTDeviceType.fromValue(dbg.dbch_devicetype());
        if (type != Dbt.DBTDeviceType.DBT_DEVTYP_HANDLE) {
            log.debug("Ignoring DBT_CUSTOMEVENT with device type {}", type);
            return null;
        }

        Dbt.DEV_BROADCAST_HANDLE dbHandle = lParam.asPointer(Dbt.DEV_BROADCAST_HANDLE.class).get();
        return dbHandle.dbch_eventguid();
    }

    private List<LogicalDrive> getDrivesForDevice(Pointer<?> lParam) {
        Dbt.DBTDeviceType type = getDeviceType(lParam);
        if (type == Dbt.DBTDeviceType.DBT_DEVTYP_VOLUME) {
            // A volume broadcast lists units; each is mapped through findDrive, and units with no
            // drive are dropped.
            return lParam.asPointer(Dbt.DEV_BROADCAST_VOLUME.class).get().dbcv_unitlist().stream()
                    .map(listener::findDrive)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }
        if (type == Dbt.DBTDeviceType.DBT_DEVTYP_HANDLE) {
            Dbt.DEV_BROADCAST_HANDLE dbHandle = lParam.asPointer(Dbt.DEV_BROADCAST_HANDLE.class).get();
            // Handle broadcasts identify the drive by its notification handle, so only drives
            // whose registration succeeded can be found.
            LogicalDrive drv = findDriveByHandle(dbHandle.dbch_hdevnotify());
            return drv != null ? Collections.singletonList(drv) : Collections.emptyList();
        }
        return Collections.emptyList();
    }

    private List<LogicalDrive> getArrivedDrives(Pointer<?> lParam) {
        Dbt.DBTDeviceType type = getDeviceType(lParam);
        if (type == Dbt.DBTDeviceType.DBT_DEVTYP_VOLUME) {
            Dbt.DEV_BROADCAST_VOLUME dbInfo = lParam.asPointer(Dbt.DEV_BROADCAST_VOLUME.class).get();
            // Unlike getDrivesForDevice, the whole unit list goes to resolveDrives; handle-type
            // arrivals yield no drives.
            return listener.resolveDrives(dbInfo.dbcv_unitlist());
        }
        return Collections.emptyList();
    }

    private LogicalDrive findDriveByHandle(Winuser.HDEVNOTIFY hDevNotify) {
        // Linear search over all known drives; the first with an equal notify handle wins.
        return listener.getLogicalDrives().stream()
                .filter(drive -> hDevNotify.equals(drive.getNotifyHandle()))
                .findFirst().orElse(null);
    }

    private Dbt.DBTDeviceType getDeviceType(Pointer<?> lParam) {
        Dbt.DEV_BROADCAST_HDR msgHeader = lParam.asPointer(Dbt.DEV_BROADCAST_HDR.class).get();
        Dbt.DBTDeviceType type = Dbt.DBTDeviceType.fromValue(msgHeader.dbch_devicetype());
        // An unknown type is logged and returned as null, which both callers treat like an
        // unsupported type, answering with an empty list.
        if (type == null) {
            log.warn("Unknown device type {}", msgHeader.dbch_devicetype());
        }
        return type;
    }
}
