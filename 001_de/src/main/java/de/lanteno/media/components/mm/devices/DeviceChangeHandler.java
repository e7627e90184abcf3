/*
 * Turns Windows device-change window messages into volume bookkeeping on a WindowsVolumeService.
 * handleMessage decodes the DBT event code from wParam and resolves the drives named by the
 * broadcast structure behind lParam. It then adds volumes, removes devices, or starts and stops
 * volume watchers through DriveVolume.onRegistered and onReleased. Volume broadcasts name drives
 * by a unit mask, and handle broadcasts by the HDEVNOTIFY that DriveDevice registered, which is
 * matched against the service's device snapshot. Every path, handled or not, ends in DefWindowProc
 * so that default processing still runs.
 */
package de.lanteno.media.components.mm.devices;

import de.lanteno.jni.Pointer;
import de.lanteno.jni.win32.Dbt.DBTDeviceType;
import de.lanteno.jni.win32.Dbt.DBTMessage;
import de.lanteno.jni.win32.Dbt.DEV_BROADCAST_HANDLE;
import de.lanteno.jni.win32.Dbt.DEV_BROADCAST_HDR;
import de.lanteno.jni.win32.Dbt.DEV_BROADCAST_VOLUME;
import de.lanteno.jni.win32.Guiddef.GUID;
import de.lanteno.jni.win32.WindowMessageHandler;
import de.lanteno.jni.win32.Winuser;
import de.lanteno.jni.win32.Winuser.HDEVNOTIFY;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DeviceChangeHandler implements WindowMessageHandler {

    private Logger log = LoggerFactory.getLogger(getClass());

    private WindowsVolumeService manager;


    DeviceChangeHandler(WindowsVolumeService manager) {

        this.manager = manager;
    }

    @Override
    public long handleMessage(Pointer<?> hWnd, Winuser.WindowMessage wm, Pointer<?> wParam, Pointer<?> lParam) {

        // wParam is not a pointer here but the event code, so its raw peer value is read as an
        // int; codes that DBTMessage does not know give null.
        DBTMessage dbtMessage = DBTMessage.fromValue((int) wParam.getPeer());
        if (null == dbtMessage) {
            log.debug("Ignoring unknown dbt message: {}", wm.value());
            return Winuser.DefWindowProc(hWnd, (short) wm.value(), wParam, lParam);
        }

        // Every handled event reads a broadcast structure from lParam, so a message without one is
        // passed on untouched.
        if (null == lParam) {
            log.debug("Ignoring message without lParam: {}", dbtMessage);
            return Winuser.DefWindowProc(hWnd, (short) wm.value(), wParam, lParam);
        }

        log.debug("dbt message: {}", dbtMessage);
        // Events not listed here fall through to the same DefWindowProc call as the null cases
        // above.
        switch (dbtMessage) {
            case DBT_DEVICEARRIVAL:
                // Arrival resolves units with toDevices, while the other cases use findDevice and
                // drop any unit for which it returns null.
                manager.toVolumes(resolveArrivedDrives(lParam)).forEach(volume -> manager.addVolumeIfAbsent(volume));
                break;
            // A pending removal stops the watchers of the affected volumes; if the removal is then
            // vetoed, DBT_DEVICEQUERYREMOVEFAILED starts them again.
            case DBT_DEVICEQUERYREMOVE:
                manager.findVolumes(resolveVolumeDrives(lParam)).forEach(DriveVolume::onReleased);
                break;
            case DBT_DEVICEQUERYREMOVEFAILED:
                manager.findVolumes(resolveVolumeDrives(lParam)).forEach(DriveVolume::onRegistered);
                break;
            case DBT_DEVICEREMOVECOMPLETE:
                // After completion the devices themselves are handed to removeDevice, not their
                // volumes.
                resolveVolumeDrives(lParam).forEach(manager::removeDevice);
                break;
            case DBT_CUSTOMEVENT:
                // Only handle-type broadcasts carry an event GUID; for any other device type the
                // custom event is dropped.
                GUID guid = extractEventGuid(lParam);
                if (guid != null) {
                    dispatchVolumeEvent(guid, resolveVolumeDrives(lParam));
                }
                break;
        }

        return Winuser.DefWindowProc(hWnd, (short) wm.value(), wParam, lParam);
    }

    private void dispatchVolumeEvent(GUID guid, List<DriveDevice> drives) {

        // Lock and dismount release the volume's watcher, and their failure events re-register it,
        // mirroring the query-remove pair in handleMessage.
        if (Winuser.VOLUME_LOCK_GUID.get().equals(guid)) {
            log.debug("GUID_IO_VOLUME_LOCK: {}", guid);
            manager.findVolumes(drives).forEach(DriveVolume::onReleased);
        } else if (Winuser.VOLUME_LOCK_FAILED_GUID.get().equals(guid)) {
            log.debug("GUID_IO_VOLUME_LOCK_FAILED: {}", guid);
            manager.findVolumes(drives).forEach(DriveVolume::onRegistered);
        } else if (Winuser.VOLUME_DISMOUNT_GUID.get().equals(guid)) {
            log.debug("GUID_IO_VOLUME_DISMOUNT: {}", guid);
            manager.findVolumes(drives).forEach(DriveVolume::onReleased);
        } else if (Winuser.VOLUME_DISMOUNT_FAILED_GUID.get().equals(guid)) {
            log.debug("GUID_IO_VOLUME_DISMOUNT_FAILED: {}", guid);
            manager.findVolumes(drives).forEach(DriveVolume::onRegistered);
        } else if (Winuser.VOLUME_PHYSICAL_CONFIGURATION_CHANGE_GUID.get().equals(guid)) {
            log.debug("GUID_IO_VOLUME_PHYSICAL_CONFIGURATION_CHANGE: {}", guid);
            // The volume's current isAvailable state decides whether its mount point is registered
            // or unregistered.
            manager.toVolumes(drives).forEach(volume -> {
                if (!volume.isAvailable()) {
                    manager.unregisterMountPoint(volume);
                } else {
                    manager.registerMountPoint(volume);
                }
            });
        } else if (Winuser.MEDIA_ARRIVAL_GUID.get().equals(guid)) {
            log.debug("GUID_IO_MEDIA_ARRIVAL: {}", guid);
            manager.toVolumes(drives).forEach(volume -> manager.registerMountPoint(volume));
        } else if (Winuser.MEDIA_REMOVAL_GUID.get().equals(guid)) {
            log.debug("GUID_IO_MEDIA_REMOVAL: {}", guid);
            manager.findVolumes(drives).forEach(volume -> manager.unregisterMountPoint(volume));
        } else if (Winuser.VOLUME_MOUNT_GUID.get().equals(guid)) {
            log.debug("GUID_IO_VOLUME_MOUNT: {}", guid);
            manager.toVolumes(drives).forEach(volume -> manager.addVolumeIfAbsent(volume));
        } else {
            log.debug("DBT_CUSTOMEVENT guid: {}", guid);
        }
    }


    private GUID extractEventGuid(Pointer<?> data) {

        // The header is read first because its device type tells which larger structure lParam
        // points to; reading DEV_BROADCAST_HANDLE from another layout would read unrelated fields.
        DEV_BROADCAST_HDR hdr = data.asPointer(DEV_BROADCAST_HDR.class).get();
        DBTDeviceType deviceType = DBTDeviceType.fromValue(hdr.dbch_devicetype());
        if (deviceType != DBTDeviceType.DBT_DEVTYP_HANDLE) {
            log.debug("Ignoring DBT_CUSTOMEVENT with device type {}", deviceType);
            return null;
        } else {
            DEV_BROADCAST_HANDLE broadcastMsg = data.asPointer(DEV_BROADCAST_HANDLE.class).get();
            return broadcastMsg.dbch_eventguid();
        }
    }

    private List<DriveDevice> resolveVolumeDrives(Pointer<?> data) {

        // readDeviceType returns null for unknown types, which matches neither branch and yields
        // an empty list.
        DBTDeviceType deviceType = readDeviceType(data);
        if (deviceType == DBTDeviceType.DBT_DEVTYP_VOLUME) {
            // Each unit in dbcv_unitlist is looked up with findDevice, and units without a device
            // are filtered out, so the list can be shorter than the mask or empty.
            return data.asPointer(DEV_BROADCAST_VOLUME.class)
                       .get()
                       .dbcv_unitlist()
                       .stream()
                       .map(manager::findDevice)
                       .filter(Objects::nonNull)
                       .collect(Collectors.toList());
        } else if (deviceType == DBTDeviceType.DBT_DEVTYP_HANDLE) {
            // A handle broadcast carries no unit mask, only the notification handle, so the device
            // whose registration returned that handle is looked up.
            DriveDevice drive = findDriveByNotify(data.asPointer(DEV_BROADCAST_HANDLE.class).get()
                                                      .dbch_hdevnotify());
            if (null != drive) {
                return Collections.singletonList(drive);
            }
        }
        return Collections.emptyList();
    }

    private List<DriveDevice> resolveArrivedDrives(Pointer<?> data) {

        DBTDeviceType deviceType = readDeviceType(data);
        if (deviceType == DBTDeviceType.DBT_DEVTYP_VOLUME) {
            DEV_BROADCAST_VOLUME volume = data.asPointer(DEV_BROADCAST_VOLUME.class).get();
            return manager.toDevices(volume.dbcv_unitlist());
        }
        return Collections.emptyList();
    }

    private DriveDevice findDriveByNotify(HDEVNOTIFY hDevNotify) {

        // Devices that were never registered hold a null notify handle and never match, because
        // equals is called on the incoming handle.
        return manager.snapshotDevices().stream()
                      .filter(device -> hDevNotify.equals(device.getNotifyHandle()))
                      .findFirst()
                      .orElse(null);
    }

    private DBTDeviceType readDeviceType(Pointer<?> data) {

        DEV_BROADCAST_HDR hdr = data.asPointer(DEV_BROADCAST_HDR.class).get();
        DBTDeviceType deviceType = DBTDeviceType.fromValue(hdr.dbch_devicetype());
        // Unknown types are only logged; callers treat the null as not handled.
        if (null == deviceType) {
            log.warn("Unknown device type {}", hdr.dbch_devicetype());
        }
        return deviceType;
    }
}
