/*
 * Java view of libavcodec's AVCodecHWConfig entry, which describes one way a codec can use
 * hardware: the pixel format it works with, the device type and a methods bitmask.
 */
package de.lanteno.ffmpeg.jni.avcodec;

import de.lanteno.ffmpeg.jni.avutil.AVHWDeviceType;
import de.lanteno.ffmpeg.jni.avutil.AVPixelFormat;
import de.lanteno.jni.NativeHeader;
import de.lanteno.jni.NativeSizeof;
import de.lanteno.jni.Struct;

@NativeHeader(value = "libavcodec/avcodec.h")
public class AVCodecHWConfig extends Struct<AVCodecHWConfig> {
    private AVCodecHWConfig(long ptr) {
        super(ptr);
    }

    public native AVPixelFormat pix_fmt();

    public native int methods();

    public native void methods(int methods);

    public native AVHWDeviceType device_type();

    public native void device_type(AVHWDeviceType device_type);

    @NativeSizeof
    private static native long SIZEOF();
    public static final long SIZEOF = SIZEOF();
}
