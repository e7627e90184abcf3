/*
 * Loads the RED decoding natives, finds the SDK's library directory, starts the SDK and picks the
 * GPU back end for decoding. Class initialization loads the libraries and records the directory,
 * and initialize passes that directory and the OR of the requested options to the native start.
 * getLibraryPrefix, getLibrarySuffix, getPlatform and getDevice all go through detectDevice. It
 * probes OpenCL once and caches platform, device and status in static fields shared by every
 * caller.
 */
package de.lanteno.red;

import de.lanteno.content.ByteUnit;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeLibrary2;
import de.lanteno.jni.NativeTypeMapping;
import de.lanteno.media.av.opencl.jni.CL;
import de.lanteno.media.av.opencl.jni.cl_device_id;
import de.lanteno.media.av.opencl.jni.cl_device_info;
import de.lanteno.media.av.opencl.jni.cl_device_type;
import de.lanteno.media.av.opencl.jni.cl_platform_id;
import de.lanteno.media.av.opencl.jni.cl_platform_info;
import de.lanteno.platform.HardwareSupport;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.lang.String.format;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.stream;

@NativeTypeMapping(name = "de.lanteno.red")
@NativeLibrary2(name = "red")
public class R3DSDK extends Library
{
	private static final Logger log = LoggerFactory.getLogger(R3DSDK.class);

	private static String libraryDir;
    /**
     * Null until decided; a failed redcl load sets it during class initialization, which makes
     * detectDevice skip the OpenCL probe entirely.
     */
    private static REDCL.Status status;
    private static cl_platform_id platform;
    private static cl_device_id device;

	static
	{
		// The main library is loaded without a catch, so its failure aborts class initialization;
		// the OpenCL helper library below is optional.
		loadLibraries(R3DSDK.class);

        try
        {
            loadLibraries(REDCL.class);
        }

        catch (final UnsatisfiedLinkError ignored)
        {
            log.info("Unable to load redcl library");
            status = REDCL.Status.Status_UnableToLoadLibrary;
        }

        final Map<String, String> deps = Library.getDependencies(Library.loadProperties(R3DSDK.class));
        final String red = deps.get("com.red");

        final List<File> searchPaths = Library.getSearchPaths();
        final String dirName = HardwareSupport.isWindows() ? "bin" : "lib";

        // Every search path is checked and a later match overwrites an earlier one, so the last
        // path with a RED directory wins. Within one path the unversioned com.red folder is
        // preferred, and continue skips its versioned sibling. Example: for paths A and B, where
        // only A has com.red/lib and only B has com.red-<version>/lib, the result is B's
        // directory.
        for (final File libDir : searchPaths)
        {
            final File default_ = new File(libDir, format("com.red/%s", dirName));

            if (default_.isDirectory())
            {
                libraryDir = default_.getAbsolutePath();
                continue;
            }

            final File versioned = new File(libDir, format("com.red-%s/%s", red, dirName));

            if (versioned.isDirectory())
            {
                libraryDir = versioned.getAbsolutePath();
            }
        }
    }


    public static InitializeStatus initialize(final InitializeOptions... initializationOptions)
    {
        byte[] libDirBytes = null;

        // With no directory found, the native call gets a null path and the CUDA preload is
        // skipped.
        if (libraryDir != null)
        {
            libDirBytes = libraryDir.getBytes(UTF_8);

            // preload the CUDA runtime found in the library directory
            if (HardwareSupport.isLinux())
            {
                // listFiles returns null if the directory cannot be read, hence the null check;
                // with several matches only the first one listed is loaded.
                final File[] files = new File(libraryDir).listFiles((dir, name) -> name.startsWith("libcudart.so"));

                if (files != null && files.length > 0)
                {
                    System.load(files[0].getAbsolutePath());
                }
            }
        }

        // Options are combined by bitwise OR, e.g. values 1 and 4 give 5; with no options reduce
        // yields an empty result and 0 is passed.
        return InitializeStatus.fromValue(InitializeSdk(libDirBytes, stream(initializationOptions).mapToInt(InitializeOptions::value).reduce((a, b) -> a | b).orElse(0)));
    }

    private static native int InitializeSdk(byte[] libDir, int initializationOptions);


    public static InitializeOptions getLibraryPrefix()
    {
        // Metal on macOS, otherwise OpenCL if a usable device was found
        if (HardwareSupport.isMacOs())
        {
            return InitializeOptions.OPTION_RED_METAL;
        }

        else if (getLibrarySuffix() == REDCL.Status.Status_Ok)
        {
            return InitializeOptions.OPTION_RED_OPENCL;
        }

        else
        {
            return InitializeOptions.OPTION_RED_NONE;
        }
    }


    public static REDCL.Status getLibrarySuffix()
    {
        detectDevice();
        return status;
    }


	public static native void FinalizeSdk();


    /**
     * Throws REDCLStatusException instead of returning null when no usable device was chosen;
     * getDevice works the same way.
     */
    public static cl_platform_id getPlatform()
    {
        detectDevice();

        if (status != REDCL.Status.Status_Ok)
        {
            throw new REDCLStatusException(status);
        }

        return platform;
    }


	public static cl_device_id getDevice()
	{
        detectDevice();

        if (status != REDCL.Status.Status_Ok)
        {
            throw new REDCLStatusException(status);
        }

        return device;
	}


    /**
     * Selects the first GPU that passes every filter, in platform order and then device order.
     * Each failed check uses continue, so one rejected device does not end the search. An
     * Exception from the OpenCL queries records Status_UnableToLoadLibrary, and finishing the
     * loops without a match records Status_UnableToUseGPUDevice. Once status is set, later calls
     * return at once and never probe again.
     */
    private static void detectDevice()
    {
        if (status != null) return;

        try
        {
            final List<cl_platform_id> platforms = CL.getPlatformIDs();

            for (final cl_platform_id lPlatform : platforms)
            {
                // filtere OpenCL-1.0-Plattformen

                if (isSupportedPlatform(lPlatform))
                {
                    final List<cl_device_id> lDevices = CL.getDeviceIDs(lPlatform, cl_device_type.CL_DEVICE_TYPE_GPU);

                    for (final cl_device_id lDevice : lDevices)
                    {
                        // filtere Devices, die nicht mind. CL1.1 sind

                        if (!isSupportedDevice(lDevice))
                        {
                            log.info("Skipping unsupported OpenCL 1.0 device [{}]", CL.getDeviceInfoString(lDevice, cl_device_info.CL_DEVICE_NAME));
                            continue;
                        }

                        // filtere nicht-unterstützte Intel GPUs (nur die mit HD Graphics, Intel Iris GPUs werden weiterhin unterstützt)

                        if (isIntelDevice(lPlatform, lDevice))
                        {
                            log.info("Skipping unsupported (old) Intel device [{}]", CL.getDeviceInfoString(lDevice, cl_device_info.CL_DEVICE_NAME));
                            continue;
                        }

                        // Es wird angenommen, dass genug Ressourcen zur Verfügung stehen, sobald 2 Gigabyte
                        // global device memory verfügbar sind

                        final long lGlobalMemSize = CL.getDeviceInfoLong(lDevice, cl_device_info.CL_DEVICE_GLOBAL_MEM_SIZE);

                        // Memory is compared in bytes against ByteUnit's conversion of 2.0
                        // gibibytes; a device reporting less is logged with its byte count and
                        // skipped.
                        if (lGlobalMemSize < ByteUnit.GIBIBYTES.toBytes(2.0))
                        {
                            log.info("Skipping unsupported device [{}] with insufficient memory [{} available, 2GB required]", CL.getDeviceInfoString(lDevice, cl_device_info.CL_DEVICE_NAME), lGlobalMemSize);
                            continue;
                        }

                        log.info("Selected OpenCL device: [{}, Platform name/vendor: {}/{}]", new Object[]
                        {
                            CL.getDeviceInfoString(lDevice, cl_device_info.CL_DEVICE_NAME),
                            CL.getPlatformInfo(lPlatform, cl_platform_info.CL_PLATFORM_NAME),
                            CL.getPlatformInfo(lPlatform, cl_platform_info.CL_PLATFORM_VENDOR)
                        });

                        platform = lPlatform;
                        device = lDevice;
                        status = REDCL.Status.Status_Ok;
                        return;
                    }
                }
            }
        }

        catch (final Exception ex)
        {
            status = REDCL.Status.Status_UnableToLoadLibrary;
            return;
        }

        status = REDCL.Status.Status_UnableToUseGPUDevice;
    }

    private static boolean isSupportedPlatform(final cl_platform_id lPlatform)
    {
        // Matching is a case-insensitive substring test, so a version string containing OpenCL 1.0
        // in any case is rejected while OpenCL 1.2 passes.
        return !CL.getPlatformInfo(lPlatform, cl_platform_info.CL_PLATFORM_VERSION).toLowerCase().contains("opencl 1.0");
    }

    private static boolean isSupportedDevice(final cl_device_id lDevice)
    {
        final String version = CL.getDeviceInfoString(lDevice, cl_device_info.CL_DEVICE_VERSION);
        final String cVersion = CL.getDeviceInfoString(lDevice, cl_device_info.CL_DEVICE_OPENCL_C_VERSION);

        // Both the device version and the OpenCL C version must avoid the 1.0 marker; either one
        // alone rejects the device.
        return !version.toLowerCase().contains("opencl 1.0") && !cVersion.toLowerCase().contains("opencl 1.0");
    }


    private static boolean isIntelDevice(final cl_platform_id lPlatform, final cl_device_id lDevice)
    {
        final String vendor = CL.getPlatformInfo(lPlatform, cl_platform_info.CL_PLATFORM_VENDOR).toLowerCase();
        final String name = CL.getDeviceInfoString(lDevice, cl_device_info.CL_DEVICE_NAME).toLowerCase();

        // The iris check runs first, so it overrides the vendor test: "Intel(R) Iris(R) Xe
        // Graphics" is kept while "Intel(R) HD Graphics 630" is rejected. On an Intel-vendor
        // platform every other GPU counts as Intel.
        if (name.contains("iris"))
        {
            return false;
        }

        return vendor.contains("intel") || name.contains("intel") || name.contains("hd graphics");
    }


    public static String getSdkVersion()
    {
        // A null array from the native call would make the String constructor throw
        // NullPointerException.
        return new String(GetSdkVersion0(), UTF_8);
    }


	private static native byte[] GetSdkVersion0();
}
