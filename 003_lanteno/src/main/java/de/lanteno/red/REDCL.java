/*
 * Owns a native OpenCL debayer processor and lets package code create and release debayer jobs and
 * submit them on a given context and command queue. create builds the processor from an
 * EXT_OCLAPI_1_1 runtime and a kernel cache directory, and destroy frees it. Every other call
 * passes the stored peer with raw handles to static natives, whose integer results become Status
 * constants.
 */
package de.lanteno.red;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.NativeLibrary2;
import de.lanteno.jni.NativeTypeMapping;
import de.lanteno.media.av.opencl.jni.cl_command_queue;
import de.lanteno.media.av.opencl.jni.cl_context;
import de.lanteno.process.AppDirectories;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.nio.charset.StandardCharsets.UTF_8;

@NativeTypeMapping(name = "de.lanteno.red")
@NativeLibrary2(name = "redcl")
public class REDCL
{
    private static final Logger log = LoggerFactory.getLogger(REDCL.class);


    /**
     * Status codes returned by the native OpenCL processor; names and numbering are shared with
     * REDMetal.Status.
     */
    public enum Status implements IntEnum<Status>
    {
        Status_Ok(0),
        Status_ErrorProcessing(1),
        Status_InvalidJobParameter(2),
        Status_InvalidJobParameter_mode(3),
        Status_InvalidJobParameter_raw_host_mem(4),
        Status_InvalidJobParameter_raw_device_mem(5),
        Status_InvalidJobParameter_pixelType(6),
        Status_InvalidJobParameter_output_device_mem_size(7),
        Status_InvalidJobParameter_output_device_mem(8),
        Status_InvalidJobParameter_ColorVersion1(9),
        Status_UnableToUseGPUDevice(10),
        Status_UnableToLoadLibrary(11),
        Status_ParameterUnsupported(12),
        Status_InvalidAPIObject(13);

        private final int value;

        Status(final int value)
        {
            this.value = value;
        }


        @Override
        public int value()
        {
            return value;
        }


        /**
         * Returns the enum represented by the given value.
         *
         * @param value the enumerated value
         *
         * @return the enum
         */
        public static Status fromValue(final int value)
        {
            return JNI.enumFromValue(value, Status.values());
        }
    }

    /**
     * Address of the native processor; zero makes destroy skip the native delete.
     */
    final long peer;


    REDCL(final long peer)
    {
        this.peer = peer;
    }


    /**
     * creates a new REDCL instance and initializes it
     *
     * @param oclapi OpenCL runtime
     *
     * @return new REDCL instance
     */
    public static REDCL create(final EXT_OCLAPI_1_1 oclapi)
    {
        // The cache directory is created on demand; if it neither exists nor can be made, a
        // warning is logged and an empty path is passed so creation still goes ahead.
        final File cacheDir = AppDirectories.getCacheDir("de.lanteno.red");

        if (!cacheDir.exists() && !cacheDir.mkdirs())
        {
            log.warn("Failed to create cache directory [{}]. OpenCL kernel cache is disabled", cacheDir.getAbsolutePath());
            return create(oclapi, "");
        }

        return create(oclapi, cacheDir.getAbsolutePath());
    }

    /**
     * creates a new REDCL instance and initializes it
     *
     * @param oclapi     OpenCL runtime
     * @param kernelDir0 path to OpenCL program binary cache
     *
     * @return new REDCL instance
     */
    public static REDCL create(final EXT_OCLAPI_1_1 oclapi, final String kernelDir0)
    {
        // A null directory throws NullPointerException here, before any native object is created.
        final String kernelDir = checkNotNull(kernelDir0);

        return new REDCL(newREDCL0(oclapi.peer, kernelDir.getBytes(UTF_8)));
    }


    private static native long newREDCL0(long peer, byte[] kernelDir);


    /**
     * Shutdown routine for REDCL.h API.
     * This returns <code>null</code> to facilitate setting object references to <code>null</code> within the same statement.
     *
     * @param redcl a REDCL instance
     *
     * @return <code>null</code>
     */
    public static REDCL destroy(final REDCL redcl)
    {
        if (redcl != null)
        {
            if (redcl.peer != 0)
            {
                deleteREDCL(redcl.peer);
            }
        }

        return null;
    }

    private static native void deleteREDCL(long peer);


    /**
     * Returns the raw native job address; no Java object tracks it here.
     */
    long createDebayerJob()
    {
        return createDebayerJob0(peer);
    }

    private static native long createDebayerJob0(long peer);


    /**
     * The handle given to the native release is job.peer.getDuration(); a null job or a zero value
     * releases nothing.
     */
    void releaseDebayerJob2(final DebayerOpenCLJob job)
    {
        if (job != null)
        {
            if (job.peer.getDuration() != 0)
            {
                releaseDebayerJob(peer, job.peer.getDuration());
            }
        }
    }

    private static native void releaseDebayerJob(long peer, long job);


    /**
     * Lets callers test a context and queue before submitting work; null arguments fail with
     * NullPointerException when their peers are read.
     */
    public Status checkCompatibility2(final cl_context context, final cl_command_queue commQueue)
    {
        return Status.fromValue(checkCompatibility(peer, context.getPeer(), commQueue.getPeer()));
    }

    private static native int checkCompatibility(long peer, long context, long commQueue);


    /**
     * Reads the job handle the same way as releaseDebayerJob2 and returns the native status
     * converted through Status.fromValue.
     */
    Status processAsync2(final cl_context context, final cl_command_queue commQueue, final DebayerOpenCLJob job)
    {
        return Status.fromValue(processAsync(peer, context.getPeer(), commQueue.getPeer(), job.peer.getDuration()));
    }

    private static native int processAsync(long peer, long context, long commQueue, long job);
}
