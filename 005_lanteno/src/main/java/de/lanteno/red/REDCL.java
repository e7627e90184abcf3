package de.lanteno.red;

import com.google.common.base.Preconditions;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.NativeLibrary;
import de.lanteno.jni.NativePackage;
import de.lanteno.media.av.opencl.jni.cl_command_queue;
import de.lanteno.media.av.opencl.jni.cl_context;
import de.lanteno.platform.AppDirectories;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle to a native RED OpenCL processor. The caller owns it and frees it with safeDelete.
 */
@NativePackage(name = "de.lanteno.red")
@NativeLibrary(name = "redcl")
public class REDCL {
    private final static Logger logger = LoggerFactory.getLogger(REDCL.class);

    final long peer;

    REDCL(long peer) {
        this.peer = peer;
    }

    /**
     * Kernels are cached in the per-app cache directory. If that directory cannot be created, an
     * empty path is passed and the warning reports caching as disabled.
     */
    public static REDCL create(EXT_OCLAPI_1_1 api) {
        File cacheDir = AppDirectories.getCacheDirectory("de.lanteno.red");
        if (!cacheDir.exists()) {
            if (!cacheDir.mkdirs()) {
                logger.warn("Failed to create cache directory [{}]. OpenCL kernel cache is disabled", cacheDir.getAbsolutePath());
                return createWithCachePath(api, "");
            }
        }
        return createWithCachePath(api, cacheDir.getAbsolutePath());
    }

    /**
     * cachePath must not be null. It reaches native code as UTF-8 bytes.
     */
    public static REDCL createWithCachePath(EXT_OCLAPI_1_1 api, String cachePath) {
        Preconditions.checkNotNull(cachePath);
        return new REDCL(newREDCL0(api.peer, cachePath.getBytes(StandardCharsets.UTF_8)));
    }

    private static native long newREDCL0(long extApiPtr, byte[] cachePath);

    /**
     * Ignores null and zero pointers. Always returns null so the caller can clear its reference in
     * one statement.
     */
    public static REDCL safeDelete(REDCL redcl) {
        if (redcl != null && redcl.peer != 0) {
            deleteREDCL(redcl.peer);
        }
        return null;
    }

    private static native void deleteREDCL(long ptr);

    public DebayerOpenCLJob createDebayerJob() {
        return new DebayerOpenCLJob(createDebayerJob0(peer));
    }

    private static native long createDebayerJob0(long ptr);

    /**
     * Release each job through the REDCL that created it. Null jobs and jobs without a native
     * pointer are ignored.
     */
    public void releaseJob(DebayerOpenCLJob job) {
        if (job != null && job.peer != 0) {
            releaseDebayerJob(peer, job.peer);
        }
    }

    private static native void releaseDebayerJob(long ptr, long jobPtr);

    public Status checkCompatibility2(cl_context context, cl_command_queue commandQueue) {
        return Status.fromValue(checkCompatibility(peer, context.getPeer(), commandQueue.getPeer()));
    }

    private static native int checkCompatibility(long ptr, long contextPtr, long commandQueuePtr);

    /**
     * Context, queue and job must be non-null. Only their native pointers are passed, and the
     * result is mapped back through Status.fromValue.
     */
    public Status processJob(cl_context context, cl_command_queue commandQueue, DebayerOpenCLJob job) {
        return Status.fromValue(process(peer, context.getPeer(), commandQueue.getPeer(), job.peer));
    }

    private static native int process(long ptr, long contextPtr, long commandQueuePtr, long jobPtr);

    public Status processJobAsync(cl_context context, cl_command_queue commandQueue, DebayerOpenCLJob job) {
        return Status.fromValue(processAsync(peer, context.getPeer(), commandQueue.getPeer(), job.peer));
    }

    private static native int processAsync(long ptr, long contextPtr, long commandQueuePtr, long jobPtr);

    /**
     * Each number must equal the native status code, because fromValue looks constants up by value,
     * not by ordinal. A new constant needs the matching native number.
     */
    public enum Status implements IntEnum<Status> {
        Status_Ok(0),
        Status_ErrorProcessing(1), // Unknown processing error
        Status_InvalidJobParameter(2), // When a specific parameter is not reflected in the detail enums below
        Status_InvalidJobParameter_mode(3), // Invalid / Unsupported processing mode
        Status_InvalidJobParameter_raw_host_mem(4), // Invalid input Raw buffer (host memory)
        Status_InvalidJobParameter_raw_device_mem(5), // Invalid input Raw buffer (device memory)
        Status_InvalidJobParameter_pixelType(6), // Invalid / Unsupported input/output pixel type
        Status_InvalidJobParameter_output_device_mem_size(7), // Invalid output device memory size
        Status_InvalidJobParameter_output_device_mem(8), // Invalid output device memory
        Status_InvalidJobParameter_ColorVersion1(9), // Invalid gamma/ color space
        // Initialization failures
        Status_UnableToUseGPUDevice(10), // Problem selecting supported GPU
        Status_UnableToLoadLibrary(11), // Problem loading RED CL library
        Status_ParameterUnsupported(12), // Active job parameter is unsupported
        Status_InvalidAPIObject(13);

        private final int value;

        Status(int value) {
            this.value = value;
        }

        @Override
        public int value() {
            return value;
        }

        public static Status fromValue(int value) {
            return JNI.enumFromValue(value, values());
        }
    }
}
