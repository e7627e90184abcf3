/*
 * Implements Machine over a native instance identified by a long handle, which the constructor
 * creates and close frees. On Windows, creation and the serial, NIC, hard-drive and volume-serial
 * queries run on a COM executor set up as multithreaded, and the caller blocks for each result;
 * vendor, model and platform UUID are read on the calling thread. On other systems every call runs
 * directly. decodeString turns native bytes into strings here and in NIC and HardDrive.
 */
package de.lanteno.jni.system;

import com.google.common.util.concurrent.Futures;

import de.lanteno.jni.Library;
import de.lanteno.jni.win32.COINIT;
import de.lanteno.jni.win32.ComExecutors;
import de.lanteno.util.HardwareSupport;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

class MachineImpl extends Library implements Machine {

    /**
     * Zero after close; every native query takes this value.
     */
    private long handle;
    /**
     * Created only on Windows; null elsewhere, which close relies on.
     */
    private ExecutorService executor;

    static {
        // Runs once, when this class initializes, and so before any instance can return NIC or
        // HardDrive objects from getNICs or getHardDrives.
        NIC.initIDs();
        HardDrive.initIDs();
    }

    MachineImpl() {
        if(HardwareSupport.isWindows()) {
            executor = ComExecutors.newComThreadExecutor("WMIQuery", COINIT.COINIT_MULTITHREADED);
            // Futures.getUnchecked blocks until the native instance exists and rethrows a failure
            // unchecked, so a failed creation leaves no object.
            handle = Futures.getUnchecked(executor.submit(MachineImpl::createInstance));
        } else {
            handle = createInstance();
        }
    }

    private static native long createInstance();

    /**
     * Returns the decoded vendor bytes.
     */
    @Override
    public String getLibrarySuffix() {
        return decodeString(getVendor(handle));
    }

    private static native byte[] getVendor(long handle);

    @Override
    public String getModelName() {
        return decodeString(getModel(handle));
    }

    private static native byte[] getModel(long handle);

    @Override
    public String getPlatformUuid() {
        return decodeString(getPlatformUUID(handle));
    }

    private static native byte[] getPlatformUUID(long handle);

    @Override
    public String getSerialNumber2() {
        if(HardwareSupport.isWindows()) {
            return Futures.getUnchecked(executor.submit(() -> decodeString(getSerialNumber(handle))));
        } else {
            return decodeString(getSerialNumber(handle));
        }
    }

    private static native byte[] getSerialNumber(long handle);

    @Override
    @Nonnull
    public List<NIC> getNetworkInterfaces() {
        // The native call may return null; the next line turns that into an empty list, so callers
        // never see null.
        List<NIC> nics = HardwareSupport.isWindows()
                ? Futures.getUnchecked(executor.submit(() -> getNICs(handle)))
                : getNICs(handle);
        return nics != null ? nics : Collections.emptyList();
    }

    @Nullable
    private static native List<NIC> getNICs(long handle);

    @Override
    @Nonnull
    public List<HardDrive> getHardDrives2() {
        List<HardDrive> hardDrives = HardwareSupport.isWindows()
                ? Futures.getUnchecked(executor.submit(() -> getHardDrives(handle)))
                : getHardDrives(handle);
        return hardDrives != null ? hardDrives : Collections.emptyList();
    }

    @Nullable
    private static native List<HardDrive> getHardDrives(long handle);

    @Override
    public String getSystemVolumeSerialNumber2() {
        if(HardwareSupport.isWindows()) {
            return Futures.getUnchecked(executor.submit(() -> decodeString(getSystemVolumeSerialNumber(handle))));
        } else {
            return decodeString(getSystemVolumeSerialNumber(handle));
        }
    }

    private static native byte[] getSystemVolumeSerialNumber(long handle);

    /**
     * Null or empty bytes give null. Windows bytes are read as UTF-16LE, so {0x41, 0x00} becomes
     * "A"; elsewhere they are read as UTF-8.
     */
    static String decodeString(byte[] bytes) {
        if(bytes == null || bytes.length <= 0) {
            return null;
        }
        return HardwareSupport.isWindows() ?
                new String(bytes, StandardCharsets.UTF_16LE) :
                new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        // The native handle is freed on the executor after any queued queries have finished, then
        // the executor shuts down.
        if(handle != 0) {
            if(executor != null) {
                Futures.getUnchecked(executor.submit(() -> close(handle)));
            } else {
                close(handle);
            }
            // Clearing the handle makes a second close skip the native free.
            handle = 0;
        }
        if(executor != null) {
            // Runs even when the handle was already zero, so the executor's threads end after a
            // repeated close as well.
            executor.shutdown();
        }
    }

    private static native long close(long handle);

}
