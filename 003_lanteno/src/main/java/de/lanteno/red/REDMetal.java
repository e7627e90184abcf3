/*
 * Owns a native Metal debayer processor: create allocates it without arguments and destroy frees
 * it. Package code creates, submits and releases debayer jobs against a Metal command queue, and
 * integer results are mapped to Status constants.
 */
package de.lanteno.red;

import de.lanteno.apple.frameworks.jni.metal.MTLCommandQueue;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class REDMetal
{
    private static final Logger log = LoggerFactory.getLogger(REDMetal.class);


    /**
     * Codes from the native Metal processor; names and numbering match REDCL.Status, but the two
     * enums are distinct types.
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
     * Native processor address; destroy skips the delete when it is zero.
     */
    final long peer;


    REDMetal(final long peer)
    {
        this.peer = peer;
    }


    public static REDMetal create()
    {
        // Unlike REDCL.create, no kernel cache directory is passed.
        return new REDMetal(newREDMetal0());
    }

    private static native long newREDMetal0();


    /**
     * Shutdown routine for REDMetal.h API.
     * This returns <code>null</code> to facilitate setting object references to <code>null</code> within the same statement.
     *
     * @param redmetal a REDMetal instance
     *
     * @return <code>null</code>
     */
    public static REDMetal destroy(final REDMetal redmetal)
    {
        if (redmetal != null)
        {
            if (redmetal.peer != 0)
            {
                deleteREDMetal(redmetal.peer);
            }
        }

        return null;
    }

    private static native void deleteREDMetal(long peer);


    long createDebayerJob()
    {
        return createDebayerJob0(peer);
    }

    /**
     * Package-visible rather than private, so package code can create a job directly from a peer
     * without a REDMetal instance.
     */
    static native long createDebayerJob0(long peer);


    /**
     * A null job or a zero job.peer.getDuration() value is skipped; otherwise that value is the
     * handle given to the native release.
     */
    void releaseDebayerJob3(final DebayerMetalJob job)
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
     * The queue is passed by its id field; a null queue throws NullPointerException before the
     * native check.
     */
    public Status checkCompatibility3(final MTLCommandQueue queue)
    {
        return Status.fromValue(checkCompatibility(peer, queue.id));
    }

    private static native int checkCompatibility(long peer, long queue);


    /**
     * Uses the same job handle as releaseDebayerJob3 together with the queue's id, and returns the
     * native status as a Status constant.
     */
    Status processAsync3(final MTLCommandQueue queue, final DebayerMetalJob job)
    {
        return Status.fromValue(processAsync(peer, queue.id, job.peer.getDuration()));
    }

    private static native int processAsync(long peer, long queue, long job);
}
