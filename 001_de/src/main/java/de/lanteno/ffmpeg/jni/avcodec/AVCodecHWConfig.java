/*
 * Java view of libavcodec's hardware configuration entry: the pixel format it produces, a methods
 * bit set and the hardware device type. The pixel format has only a getter, while methods and
 * device_type can also be written.
 */
package de.lanteno.ffmpeg.jni.avcodec;

import de.lanteno.ffmpeg.jni.avutil.AVHWDeviceType;
import de.lanteno.ffmpeg.jni.avutil.AVPixelFormat;
import de.lanteno.jni.Include;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;

@Include(header = "libavcodec/avcodec.h")
public class AVCodecHWConfig extends Struct<AVCodecHWConfig>
{
    private AVCodecHWConfig(long ptr)
    {
        super(ptr);
    }

    @SizeOf private static native long SIZEOF();

    public static final long SIZEOF = SIZEOF();

    public native AVPixelFormat pix_fmt();
    
    /**
     * methods is a bit set of setup methods, so a config can list several at once.
     */
    public native int methods();
    public native void methods(int value);

    public native AVHWDeviceType device_type();
    public native void device_type(AVHWDeviceType value);
}
