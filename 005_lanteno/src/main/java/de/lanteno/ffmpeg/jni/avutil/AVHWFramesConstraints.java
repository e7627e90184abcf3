package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;

/**
 * 
 * Struct describing the constraints on a hardware frames context
 * associated with a device.
 * <p>
 * Unless other is specified, descriptions of additional fields in this binding
 * are omitted. Please see the documentation of the underlying C library.
 * </p>
 */
@Includes(value = { @Include(value = "libavutil/avutil.h"), @Include(value = "libavutil/hwcontext.h")})
public class AVHWFramesConstraints extends Struct<AVHWFramesConstraints> {
    // This is read by a native call in the static initializer. If that call fails, the class
    // cannot be used at all.
    public static final long SIZEOF = SIZEOF();

    protected AVHWFramesConstraints(long ptr) {
        super(ptr);
    }

    /**
     * A list of possible values for format in the hw_frames_ctx, terminated by {@link AVPixelFormat}.AV_PIX_FMT_NONE.
     * This member will be null if there are no known restrictions on hardware frame formats.
     * @return list of possible values for format in hw_frames_ctx
     */
    public native IntPointer valid_hw_formats();
    /**
     * A list of possible values for sw_format in the hw_frames_ctx, terminated by {@link AVPixelFormat}.AV_PIX_FMT_NONE.
     * This member will be null if there are no known restrictions on the format of software frames
     * (which will usually be limited by the driver or underlying operating system).
     * @return list of possible values for sw_format in hw_frames_ctx
     */
    public native IntPointer valid_sw_formats();
    /**
     * The minimum size of frames in this hw_frames_ctx. (Zero if not known.)
     * @return minimum size of frames
     */
    public native int min_width();
    /**
     * The minimum size of frames in this hw_frames_ctx. (Zero if not known.)
     * @return minimum size of frames
     */
    public native int min_height();
    /**
     * The maximum size of frames in this hw_frames_ctx. (Zero if not known.)
     * @return maximum size of frames
     */
    public native int max_width();
    /**
     * The maximum size of frames in this hw_frames_ctx. (Zero if not known.)
     * @return maximum size of frames
     */
    public native int max_height();

    @SizeOf
    private static native long SIZEOF();
}
