package de.lanteno.red;

import com.google.common.base.Preconditions;

import de.lanteno.jni.BytePointer;
import de.lanteno.jni.Struct;
import de.lanteno.jni.SizeOf;

/**
 * Java handle for a native decode job struct. Each setter forwards straight to the native peer.
 */
public class VideoDecodeJob extends Struct<VideoDecodeJob>
{
    /**
     * The struct size is read from native code once, at class load.
     */
    public static final long SIZEOF = SIZEOF();

    private ImageProcessingSettings settings;


    VideoDecodeJob(long peer)
    {
        super(peer);
    }


    public static VideoDecodeJob newVideoDecodeJob()
    {
        return new VideoDecodeJob(newVideoDecodeJob0());
    }


    private static native long newVideoDecodeJob0();


    /**
     * Deletes only a non-null object with a nonzero peer. It always returns null, so callers can
     * write job = safeDeleteVideoDecodeJob(job).
     */
    public static VideoDecodeJob safeDeleteVideoDecodeJob(final VideoDecodeJob point)
    {
        if (point != null && point.getPeer() != 0)
        {
            deleteVideoDecodeJob(point.getPeer());
        }

        return null;
    }


    private static native void deleteVideoDecodeJob(long peer);


    /**
     * Set video decode mode
     *
     * @param mode The video decode mode
     */
    public void Mode(VideoDecodeMode mode)
    {
        Preconditions.checkNotNull(mode);
        Mode(getPeer(), mode.value());
    }


    private static native void Mode(long peer, int mode);


    /**
     * Set the pixel type for the output buffer.
     *
     * @param pixelType The pixel type for the output buffer
     */
    public void PixelType(VideoPixelType pixelType)
    {
        Preconditions.checkNotNull(pixelType);
        PixelType(getPeer(), pixelType.value());
    }


    private static native void PixelType(long peer, int pixelType);


    /**
     * Get the output buffer.
     *
     * @return Output buffer
     */
    public BytePointer OutputBuffer()
    {
        // Each call wraps the native address in a new OutputBytePointer.
        return new OutputBytePointer(OutputBuffer(getPeer()));
    }


    private static native long OutputBuffer(long peer);


    /**
     * Set the output buffer for the decode.
     *
     * @param outputBuffer Output buffer
     */
    public void OutputBuffer(BytePointer outputBuffer)
    {
        Preconditions.checkNotNull(outputBuffer);
        OutputBuffer(getPeer(), outputBuffer.getPeer());
    }


    private static native void OutputBuffer(long peer, long outputBuffer);


    /**
     * Output buffer bytes per row.
     *
     * @param bytesPerRow Output buffer bytes per row
     */
    public void BytesPerRow(long bytesPerRow)
    {
        // Not range-checked here and forwarded as given.
        BytesPerRow(getPeer(), bytesPerRow);
    }


    private static native void BytesPerRow(long peer, long bytesPerRow);


    /**
     * Output buffer size for validation.
     *
     * @return Output buffer size
     */
    public long OutputBufferSize()
    {
        return OutputBufferSize0(getPeer());
    }


    private static native long OutputBufferSize0(long peer);


    /**
     * Output buffer size for validation.
     *
     * @param outputBufferSize Output buffer size
     */
    public void OutputBufferSize(long outputBufferSize)
    {
        OutputBufferSize(getPeer(), outputBufferSize);
    }


    private static native void OutputBufferSize(long peer, long outputBufferSize);


    /**
     * ImageProcessingSettings to apply to decoded image
     *
     * @return Image processing settings
     */
    public ImageProcessingSettings ImageProcessingSettings()
    {
        // Returns the last object passed to the setter, or null if none was. The native side is
        // not queried.
        return settings;
    }


    /**
     * ImageProcessingSettings to apply to decoded image
     *
     * @param imageProcessingSettings Image processing settings
     */
    public void ImageProcessingSettings(ImageProcessingSettings imageProcessingSettings)
    {
        Preconditions.checkNotNull(imageProcessingSettings);
        // The Java-side reference is kept so the getter can return it and the settings object
        // stays reachable as long as the job is.
        settings = imageProcessingSettings;

        ImageProcessingSettings(getPeer(), settings.getPeer());
    }


    private static native void ImageProcessingSettings(long peer, long imageProcessingSettings);


    /**
     * Set the metadata that receives the output frame metadata.
     *
     * @param metadata Output frame metadata
     */
    public void OutputFrameMetadata(Metadata metadata)
    {
        Preconditions.checkNotNull(metadata);
        // Passes the native address of the metadata.
        OutputFrameMetadata(getPeer(), metadata.peer);
    }


    private static native void OutputFrameMetadata(long peer, long metadata);


    @SizeOf
    private static native long SIZEOF();
}
