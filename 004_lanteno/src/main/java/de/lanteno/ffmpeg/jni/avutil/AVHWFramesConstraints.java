/*
 * Read-only view of the limits a hardware frames context reports: allowed hardware and software
 * pixel formats, and the minimum and maximum frame dimensions.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.jni.IntPointer;
import de.lanteno.jni.NativeFunction;
import de.lanteno.jni.NativeHeader;
import de.lanteno.jni.NativeHeaders;
import de.lanteno.jni.Struct;

@NativeHeaders(
        value = {
                @NativeHeader(value = "libavutil/avutil.h"),
                @NativeHeader(value = "libavutil/hwcontext.h")
        }
)
public class AVHWFramesConstraints extends Struct<AVHWFramesConstraints> {

    public static final long SIZEOF = SIZEOF();

    protected AVHWFramesConstraints(long address) {
        super(address);
    }

    // Points to a list of pixel-format ints that ends with AV_PIX_FMT_NONE rather than carrying a
    // count, so readers stop at that terminator.
    public native IntPointer valid_hw_formats();

    public native IntPointer valid_sw_formats();

    public native int min_width();

    public native int min_height();

    public native int max_width();

    public native int max_height();

    @NativeFunction
    private static native long SIZEOF();
}
