package de.lanteno.red;

import com.google.common.base.Preconditions;

import de.lanteno.jni.BytePointer;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;

/**
 * Represents a <code>VideoDecodeJob</code> to decode a single frame of a RAW video clip.
 * <p>
 * The output buffer needs to be referenced by this job, e.g. using
 * {@link VideoDecodeJob#OutputBuffer(BytePointer)}.
 *
 * Accepted pixel types are:</p>
 * <ul>
 *  <li>{@link VideoPixelType#PixelType_8Bit_BGR_Interleaved}</li>
 *  <li>{@link VideoPixelType#PixelType_8Bit_BGRA_Interleaved}</li>
 *  <li>{@link VideoPixelType#PixelType_10Bit_DPX_MethodB}</li>
 *  <li>{@link VideoPixelType#PixelType_12Bit_BGR_Interleaved}</li>
 *  <li>{@link VideoPixelType#PixelType_16Bit_RGB_Interleaved}</li>
 *  <li>{@link VideoPixelType#PixelType_16Bit_RGB_Planar}</li>
 *  <li>{@link VideoPixelType#PixelType_HalfFloat_RGB_Interleaved}</li>
 *  <li>{@link VideoPixelType#PixelType_HalfFloat_RGB_ACES_Int}</li>
 * </ul>
 *
 * @see DecodeOutputBuffer
 * @see ImageProcessingSettings
 */
public class VideoDecodeJob extends Struct<VideoDecodeJob> {
    public static final long SIZEOF = SIZEOF();

    /**
     * Kept only so the getter can return it. It is not retained here, so the caller must keep the
     * settings alive while the job uses them.
     */
    private ImageProcessingSettings settings;

    VideoDecodeJob(long ptr) {
        super(ptr);
    }

    /**
     * The caller owns the native job and frees it with safeDeleteVideoDecodeJob.
     */
    public static VideoDecodeJob newVideoDecodeJob() {
        return new VideoDecodeJob(newVideoDecodeJob0());
    }

    private static native long newVideoDecodeJob0();

    /**
     * Safely deletes a <code>VideoDecodeJob</code> if not null.
     *
     * @param job <code>VideoDecodeJob</code> to delete.
     */
    public static void safeDeleteVideoDecodeJob(VideoDecodeJob job) {
        // Null jobs and zero pointers are ignored. The Java object keeps its peer value
        // afterwards.
        if (job != null && job.peer != 0) {
            deleteVideoDecodeJob(job.peer);
        }
    }

    private static native void deleteVideoDecodeJob(long ptr);

    public void Mode(VideoDecodeMode mode) {
        Preconditions.checkNotNull(mode);
        Mode(peer, mode.value());
    }

    private static native void Mode(long ptr, int mode);

    public void PixelType(VideoPixelType pixelType) {
        Preconditions.checkNotNull(pixelType);
        PixelType(peer, pixelType.value());
    }

    private static native void PixelType(long ptr, int pixelType);

    /**
     * Each call wraps the job's current native buffer address in a new DecodeOutputBuffer.
     */
    public BytePointer OutputBuffer() {
        return new DecodeOutputBuffer(OutputBuffer(peer));
    }

    private static native long OutputBuffer(long ptr);

    /**
     * Only the buffer's native address is passed. Nothing here keeps the BytePointer reachable, so
     * the caller must.
     */
    public void OutputBuffer(BytePointer buffer) {
        Preconditions.checkNotNull(buffer);
        OutputBuffer(peer, buffer.getPeer());
    }

    private static native void OutputBuffer(long ptr, long bufferPtr);

    public long OutputBufferSize() {
        return OutputBufferSize0(peer);
    }

    private static native long OutputBufferSize0(long ptr);

    /**
     * Size is in bytes. For example, BGRA at 1920x1080 gives bytesPerFrame 1920 * 4 * 1080 =
     * 8,294,400.
     */
    public void OutputBufferSize(long size) {
        OutputBufferSize(peer, size);
    }

    private static native void OutputBufferSize(long ptr, long size);

    /**
     * Returns the {@link ImageProcessingSettings} associated with this {@link VideoDecodeJob}.
     * <p>
     * Note: This returns {@code null} if no {@link ImageProcessingSettings} were set.
     * <em>Do not modify this object</em>, there is no way to prevent this.
     * </p>
     *
     * @return The associated {@link ImageProcessingSettings}
     */
    public ImageProcessingSettings ImageProcessingSettings() {
        return settings;
    }

    /**
     * The cached reference and the native link are replaced together, so the getter returns the
     * object native code was given.
     */
    public void ImageProcessingSettings(ImageProcessingSettings imageProcessingSettings) {
        Preconditions.checkNotNull(imageProcessingSettings);
        this.settings = imageProcessingSettings;
        ImageProcessingSettings(peer, imageProcessingSettings.getPeer());
    }

    private static native void ImageProcessingSettings(long ptr, long imageProcessingSettingsPtr);

    /**
     * Native code receives only the metadata pointer, so the caller keeps the Metadata alive.
     */
    public void OutputFrameMetadata(Metadata frameMetadata) {
        Preconditions.checkNotNull(frameMetadata);
        OutputFrameMetadata(peer, frameMetadata.peer);
    }

    private static native void OutputFrameMetadata(long ptr, long framemetadataPtr);

    @SizeOf
    private static native long SIZEOF();
}
