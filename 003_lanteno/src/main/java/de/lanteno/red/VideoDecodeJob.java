/*
 * Builds and fills a native video decode job. newVideoDecodeJob allocates it, and the setters
 * write mode, pixel type, output buffer, buffer size, image processing settings and frame metadata
 * into it. safeDeleteVideoDecodeJob frees it. Enum arguments go down as their value() codes and
 * object arguments as their native addresses.
 */
package de.lanteno.red;

import de.lanteno.jni.BytePointer;
import de.lanteno.jni.NativeOnly;
import de.lanteno.jni.Struct;

import static com.google.common.base.Preconditions.checkNotNull;

public class VideoDecodeJob extends Struct<VideoDecodeJob>
{
    /**
     * Filled by a native call at class initialization, so the library must be loaded first.
     */
    public static final long SIZEOF = SIZEOF();

    /**
     * Java-side copy of the last settings set; the getter returns it without asking the native
     * job, and it stays null until the setter runs.
     */
    private ImageProcessingSettings settings;


    VideoDecodeJob(final long peer)
    {
        super(peer);
    }


    public static VideoDecodeJob newVideoDecodeJob()
    {
        return new VideoDecodeJob(newVideoDecodeJob0());
    }

    private static native long newVideoDecodeJob0();


    /**
     * A null job or a zero peer is ignored.
     */
    public static void safeDeleteVideoDecodeJob(final VideoDecodeJob struct)
    {
        if (struct != null)
        {
            if (struct.peer != 0)
            {
                deleteVideoDecodeJob(struct.peer);
            }
        }
    }

    private static native void deleteVideoDecodeJob(long peer);


    public void Mode(final VideoDecodeMode value)
    {
        // Null is rejected here with NullPointerException because value() is needed for the native
        // code.
        checkNotNull(value);
        Mode(peer, value.value());
    }

    private static native void Mode(long peer, int value);


    public void PixelType(final VideoPixelType value)
    {
        checkNotNull(value);
        PixelType(peer, value.value());
    }

    private static native void PixelType(long peer, int value);


    public BytePointer OutputBuffer()
    {
        // Each call wraps the current native address in a new pointer object.
        return new OutputBufferPointer(OutputBuffer(peer));
    }


    // internal
    private static native long OutputBuffer(long peer);


    public void OutputBuffer(final BytePointer pointer)
    {
        checkNotNull(pointer);
        // Only the buffer's address reaches the job; OutputBufferSize is set by a separate call.
        OutputBuffer(peer, pointer.getPeer());
    }

    private static native void OutputBuffer(long peer, long pointer);


    public long OutputBufferSize()
    {
        return OutputBufferSize0(peer);
    }

    private static native long OutputBufferSize0(long peer);


    public void OutputBufferSize(final long value)
    {
        OutputBufferSize(peer, value);
    }

    private static native void OutputBufferSize(long peer, long value);


    public ImageProcessingSettings ImageProcessingSettings()
    {
        return settings;
    }

    public void ImageProcessingSettings(final ImageProcessingSettings settings)
    {
        checkNotNull(settings);
        this.settings = settings;
        ImageProcessingSettings(peer, settings.getPeer());
    }

    private static native void ImageProcessingSettings(long peer, long settings);


    public void OutputFrameMetadata(final Metadata metadata)
    {
        checkNotNull(metadata);
        // Unlike the settings, no Java reference to the metadata is kept; only its peer is passed.
        OutputFrameMetadata(peer, metadata.peer);
    }

    private static native void OutputFrameMetadata(long peer, long metadata);


    @NativeOnly
    private static native long SIZEOF();


    /**
     * Pointer to the job's output buffer.
     */
    private static class OutputBufferPointer extends BytePointer
    {
        /**
         * Private constructor, so only OutputBuffer() creates these wrappers.
         */
        private OutputBufferPointer(final long peer)
        {
            super(peer);
        }
    }
}
