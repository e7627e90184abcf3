package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Struct;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.PlatformTargets;
import de.lanteno.jni.NativeOnly;

/**
 * Read-only view with getters only. The format lists carry no length and must be scanned up to
 * AV_PIX_FMT_NONE. valid_sw_formats may be null.
 */
@PlatformTargets({@PlatformTarget(name = "libavutil/avutil.h"),@PlatformTarget(name = "libavutil/hwcontext.h")})
public class AVHWFramesConstraints extends Struct<AVHWFramesConstraints> {
    public static final long SIZEOF;
    static {
        SIZEOF = SIZEOF();
    }

    protected AVHWFramesConstraints(long peer) {
        super(peer);
    }

    /**
     * A list of possible values for format in the hw_frames_ctx,
     * terminated by AV_PIX_FMT_NONE. This member will always be filled.
     */
    public native IntPointer valid_hw_formats();

    /**
     * A list of possible values for sw_format in the hw_frames_ctx,
     * terminated by AV_PIX_FMT_NONE. Can be NULL if this information is
     * not known.
     */
    public native IntPointer valid_sw_formats();

    /**
     * The minimum size of frames in this hw_frames_ctx.
     * (Zero if not known.)
     */
    public native int min_width();

    public native int min_height();

    /**
     * The maximum size of frames in this hw_frames_ctx.
     * (INT_MAX if not known / no limit.)
     */
    public native int max_width();

    // Treat INT_MAX as "no limit". Comparing against it is fine, but adding to it overflows int.
    public native int max_height();

    @NativeOnly
    private static native long SIZEOF();
}
