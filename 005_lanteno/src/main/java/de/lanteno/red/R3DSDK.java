/*
 * Loads the native RED library, locates the SDK's binary directory, starts the SDK and picks an
 * OpenCL GPU device. The static initializer runs first: it loads both libraries and sets sdkPath,
 * which initialize later hands to the native InitializeSdk. The getStatus, getPlatform and
 * getDevice methods each call selectDevice. That method searches only while initStatus is null and
 * stores the outcome in the static fields, so later calls reuse the first result. If the redcl
 * library fails to load, initStatus is already set and no search happens.
 */
package de.lanteno.red;

import de.lanteno.jni.Library;
import de.lanteno.jni.NativeLibrary;
import de.lanteno.jni.NativePackage;
import de.lanteno.media.av.opencl.jni.CL;
import de.lanteno.media.av.opencl.jni.cl_device_id;
import de.lanteno.media.av.opencl.jni.cl_device_info;
import de.lanteno.media.av.opencl.jni.cl_device_type;
import de.lanteno.media.av.opencl.jni.cl_platform_id;
import de.lanteno.media.av.opencl.jni.cl_platform_info;
import de.lanteno.platform.Platform;
import de.lanteno.units.ByteSize;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Wrapper for the R3DSDK library.
 * </p>
 * <p>
 * This wrapper takes care of configuring the path to the native libraries (dylibs/dlls).
 * </p>
 */
@NativePackage(name = "de.lanteno.red")
@NativeLibrary(name = "red")
public class R3DSDK extends Library {
    private final static Logger logger = LoggerFactory.getLogger(R3DSDK.class);

    /**
     * Absolute path of the SDK binary directory, or null if no library directory holds one; passed
     * to InitializeSdk as UTF-8 bytes.
     */
    private static String sdkPath;
    /**
     * Null until the device search has run. The static initializer presets it to
     * Status_UnableToLoadLibrary when the redcl library fails, which makes selectDevice return at
     * once.
     */
    private static REDCL.Status initStatus;
    /**
     * Set together with device only when a device is selected and initStatus becomes Status_Ok.
     */
    private static cl_platform_id platform;
    private static cl_device_id device;

    static {
        // This load is not caught, unlike the redcl load below, whose failure is only logged and
        // recorded in initStatus.
        loadLibrary(R3DSDK.class);
        try {
            loadLibrary(REDCL.class);
        } catch (UnsatisfiedLinkError e) {
            logger.info("Unable to load redcl library");
            initStatus = REDCL.Status.Status_UnableToLoadLibrary;
        }
        // Version recorded under com.red in the library info; used only to build the versioned
        // directory name.
        String sdkVersion = getVersions(getLibraryInfo(R3DSDK.class)).get("com.red");
        List<File> cacheDirs = getLibraryDirectories();
        String arch = Platform.isWindows() ? "bin" : "lib";
        // Every directory is checked with no early exit, so a match in a later directory
        // overwrites an earlier one. Within one directory the unversioned name is tried first;
        // with arch lib, com.red/lib wins over com.red-<version>/lib.
        for (File dir : cacheDirs) {
            File dirSdk = new File(dir, String.format("com.red/%s", arch));
            if (dirSdk.isDirectory()) {
                sdkPath = dirSdk.getAbsolutePath();
            } else {
                dirSdk = new File(dir, String.format("com.red-%s/%s", sdkVersion, arch));
                if (dirSdk.isDirectory()) {
                    sdkPath = dirSdk.getAbsolutePath();
                }
            }
        }
    }

    /**
     * Initializes the native SDK.
     *
     * @param options The options used when initializing the SDK
     *
     * @return The initialize status
     */
    public static InitializeStatus initialize(InitializeOptions... options) {
        // Stays null when no SDK directory was found, and null is then what the native call
        // receives.
        byte[] sdkPathBytes = null;
        if (sdkPath != null) {
            sdkPathBytes = sdkPath.getBytes(StandardCharsets.UTF_8);

            // On Linux, libcudart is loaded manually from the SDK directory
            if (Platform.isLinux()) {
                // Takes the first file the listing returns whose name starts with libcudart.so.
                // listFiles gives null when the path cannot be listed, which the check below
                // covers.
                File[] files = new File(sdkPath).listFiles((dir, name) -> name.startsWith("libcudart.so"));
                if (files != null && files.length > 0) {
                    System.load(files[0].getAbsolutePath());
                }
            }
        }
        // Options are combined by bitwise OR, so values 1 and 4 give 5. With no options the reduce
        // is empty and 0 is passed. The native int result is mapped back through
        // InitializeStatus.fromValue.
        return InitializeStatus.fromValue(InitializeSdk(sdkPathBytes, Arrays.stream(options).mapToInt(InitializeOptions::value).reduce((i, i1) -> i | i1)
                .orElse(0)));
    }

    private static native int InitializeSdk(byte[] path, int options);

    /**
     * Selects an OpenCL device if not done yet and returns the resulting RedCL status.
     *
     * @return {@link REDCL.Status}
     */
    public static REDCL.Status getStatus() {
        selectDevice();
        return initStatus;
    }

    /**
     * Returns a suitable platform or throws an exception if no suitable platform was found.
     *
     * @return <code>cl_platform_id</code>
     */
    public static cl_platform_id getPlatform() {
        selectDevice();
        // Any status other than Status_Ok, including a failed redcl load, becomes a REDCLException
        // carrying that status.
        if (initStatus != REDCL.Status.Status_Ok) {
            throw new REDCLException(initStatus);
        }
        return platform;
    }

    /**
     * Returns a suitable device or throws an exception if no suitable device was found.
     *
     * @return <code>cl_device_id</code>
     */
    public static cl_device_id getDevice() {
        selectDevice();
        if (initStatus != REDCL.Status.Status_Ok) {
            throw new REDCLException(initStatus);
        }
        return device;
    }

    /**
     * Returns at once when initStatus is already set. Otherwise it walks platforms, and their GPU
     * devices, in the order the OpenCL calls return them, and takes the first device that passes
     * every check below.
     */
    private static void selectDevice() {
        if (initStatus != null) {
            return;
        }
        try {
            for (cl_platform_id p : CL.getPlatformIDs()) {
                // Platforms reporting OpenCL 1.0 are skipped without a log line, unlike rejected
                // devices, which are logged.
                if (!isSupportedPlatform(p)) {
                    continue;
                }
                for (cl_device_id d : CL.getDeviceIDs(p, cl_device_type.CL_DEVICE_TYPE_GPU)) {
                    if (!isSupportedDevice(d)) {
                        logger.info("Skipping unsupported OpenCL 1.0 device [{}]",
                                        CL.getDeviceInfoString(d, cl_device_info.CL_DEVICE_NAME)
                        );
                        continue;
                    }
                    if (isOldIntelDevice(p, d)) {
                        logger.info("Skipping unsupported (old) Intel device [{}]",
                                        CL.getDeviceInfoString(d, cl_device_info.CL_DEVICE_NAME)
                        );
                        continue;
                    }
                    long globalMem = CL.getDeviceInfoLong(d, cl_device_info.CL_DEVICE_GLOBAL_MEM_SIZE);
                    // Devices below the two-gibibyte limit computed by ByteSize are skipped, so a
                    // device reporting 1.5 GiB is passed over.
                    if (globalMem < ByteSize.GIBIBYTES.toBytes(2.0)) {
                        logger.info("Skipping unsupported device [{}] with insufficient memory [{} available, 2GB required]",
                                        CL.getDeviceInfoString(d, cl_device_info.CL_DEVICE_NAME),
                                        globalMem
                        );
                        continue;
                    }
                    logger.info(
                                    "Selected OpenCL device: [{}, Platform name/vendor: {}/{}]",
                                    CL.getDeviceInfoString(d, cl_device_info.CL_DEVICE_NAME),
                                    CL.getPlatformInfoString(p, cl_platform_info.CL_PLATFORM_NAME),
                                    CL.getPlatformInfoString(p, cl_platform_info.CL_PLATFORM_VENDOR)
                    );
                    // Only this path sets platform, device and Status_Ok, and returning here ends
                    // the search at the first suitable device.
                    platform = p;
                    device = d;
                    initStatus = REDCL.Status.Status_Ok;
                    return;
                }
            }
        } catch (Exception ue) {
            // Any exception from the OpenCL queries ends the search and is recorded as
            // Status_UnableToLoadLibrary, the same status as a failed library load.
            initStatus = REDCL.Status.Status_UnableToLoadLibrary;
            return;
        }
        // Reached when every platform and device was rejected, including when no platforms are
        // returned.
        initStatus = REDCL.Status.Status_UnableToUseGPUDevice;
    }

    private static boolean isSupportedPlatform(cl_platform_id p) {
        // Case-insensitive substring test: any version string containing OpenCL 1.0 is rejected,
        // and all others pass.
        return !CL.getPlatformInfoString(p, cl_platform_info.CL_PLATFORM_VERSION).toLowerCase().contains(
                        "opencl 1.0"
        );
    }

    private static boolean isSupportedDevice(cl_device_id d) {
        String deviceVersion = CL.getDeviceInfoString(d, cl_device_info.CL_DEVICE_VERSION);
        String deviceCVersion = CL.getDeviceInfoString(d, cl_device_info.CL_DEVICE_OPENCL_C_VERSION);
        // Both the device version and the OpenCL C version must avoid OpenCL 1.0; a match in
        // either one rejects the device.
        return !deviceVersion.toLowerCase().contains("opencl 1.0") && !deviceCVersion.toLowerCase().contains(
                        "opencl 1.0"
        );
    }

    private static boolean isOldIntelDevice(cl_platform_id p, cl_device_id d) {
        String platformVendor = CL.getPlatformInfoString(p, cl_platform_info.CL_PLATFORM_VENDOR).toLowerCase();
        String deviceName = CL.getDeviceInfoString(d, cl_device_info.CL_DEVICE_NAME).toLowerCase();
        // A name containing iris passes before the vendor is checked, so such a device is kept
        // even on an Intel-vendor platform. Otherwise an intel vendor, or a name with intel or hd
        // graphics under any vendor, marks the device old.
        if (deviceName.contains("iris")) {
            return false;
        }
        return platformVendor.contains("intel") || deviceName.contains("intel") || deviceName.contains("hd graphics");
    }

    /**
     * @return The SDK version
     */
    public static String getSdkVersion() {
        // The native side returns raw bytes, which are decoded here as UTF-8.
        return new String(GetSdkVersion0(), StandardCharsets.UTF_8);
    }

    private static native byte[] GetSdkVersion0();

    public static native void FinalizeSdk();
}
