/*
 * Implements SystemInfo by calling native code through an opaque handle created in the
 * constructor. On Windows every instance gets a ComExecutors executor with a multithreaded COM
 * apartment. The handle is created on that executor, and the serial-number, network-interface,
 * hard-drive, volume-serial and close calls are submitted to it and awaited; other platforms call
 * native code directly. Native strings arrive as byte arrays and are turned into Java strings by
 * decodeString.
 */
package de.lanteno.jni.system;

import com.google.common.util.concurrent.Futures;

import de.lanteno.jni.Library;
import de.lanteno.jni.win32.COINIT;
import de.lanteno.jni.win32.ComExecutors;
import de.lanteno.process.Platform;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class MachineImpl extends Library implements SystemInfo
{

    /**
     * Zero after close, which makes a second close skip the native call.
     */
    private long handle;
    /**
     * Set only on Windows and null elsewhere, which close relies on.
     */
    private ExecutorService executor;

    static
    {
        // Runs once when the class loads, before any instance is created.
        NIC.initIDs();
        HardDrive.initIDs();
    }

    MachineImpl()
    {
        if (Platform.isWindows())
        {
            executor = ComExecutors.newComThreadExecutor("WMIQuery", COINIT.COINIT_MULTITHREADED);
            // getUnchecked blocks until the task ends and rethrows a task failure as an unchecked
            // exception.
            handle = Futures.getUnchecked(executor.submit(MachineImpl::createInstance));
        }
        else
        {
            handle = createInstance();
        }
    }

    private static native long createInstance();

    @Override
    public String getVendor2()
    {
        return decodeString(getVendor(handle));
    }

    private static native byte[] getVendor(long handle);

    @Override
    public String getModel2()
    {
        return decodeString(getModel(handle));
    }

    private static native byte[] getModel(long handle);

    @Override
    public String getPlatformUuid()
    {
        return decodeString(getPlatformUUID(handle));
    }

    private static native byte[] getPlatformUUID(long handle);

    @Override
    public String getSerialNumber2()
    {
        if (Platform.isWindows())
        {
            // Submitted to the same executor that created the handle.
            return Futures.getUnchecked(executor.submit(() -> decodeString(getSerialNumber(handle))));
        }
        else
        {
            return decodeString(getSerialNumber(handle));
        }
    }

    private static native byte[] getSerialNumber(long handle);

    @Override
    @Nonnull
    public List<NIC> getNetworkInterfaces()
    {
        List<NIC> value = null;
        if (Platform.isWindows())
        {
            value = Futures.getUnchecked(executor.submit(() -> getNICs(handle)));
        }
        else
        {
            value = getNICs(handle);
        }
        // Native code may return null; callers always get a list, possibly empty.
        return value != null ? value : Collections.emptyList();
    }

    @Nullable
    private static native List<NIC> getNICs(long handle);

    @Override
    @Nonnull
    public List<HardDrive> getHardDrives2()
    {
        List<HardDrive> value = null;
        if (Platform.isWindows())
        {
            value = Futures.getUnchecked(executor.submit(() -> getHardDrives(handle)));
        }
        else
        {
            value = getHardDrives(handle);
        }
        return value != null ? value : Collections.emptyList();
    }

    @Nullable
    private static native List<HardDrive> getHardDrives(long handle);

    @Override
    public String getSystemVolumeSerialNumber2()
    {
        if (Platform.isWindows())
        {
            return Futures.getUnchecked(executor.submit(() -> decodeString(getSystemVolumeSerialNumber(handle))));
        }
        else
        {
            return decodeString(getSystemVolumeSerialNumber(handle));
        }
    }

    private static native byte[] getSystemVolumeSerialNumber(long handle);

    static String decodeString(byte[] bytes)
    {
        // Null or zero-length input gives null.
        if (bytes == null || bytes.length <= 0)
        {
            return null;
        }
        // Windows data is UTF-16LE, so bytes 0x41 0x00 decode to A; elsewhere UTF-8 is used.
        return new String(bytes, Platform.isWindows() ? StandardCharsets.UTF_16LE : StandardCharsets.UTF_8);
    }

    @Override
    public void close()
    {
        // The native instance is closed on the executor after any queued queries have finished,
        // then the executor shuts down.
        if (handle != 0)
        {
            if (executor != null)
            {
                Futures.getUnchecked(executor.submit(() -> close(handle)));
            }
            else
            {
                // On other platforms the native close runs on the caller's thread.
                close(handle);
            }
            handle = 0;
        }
        if (executor != null)
        {
            // Runs on every close call; shutting down an already shut-down executor has no effect.
            executor.shutdown();
        }
    }

    private static native long close(long handle);

}
