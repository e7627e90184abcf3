/*
 * Java view of a native output format struct whose flags field is read and written natively.
 * SIZEOF is fetched from native code when the class is initialized.
 */
package de.lanteno.ffmpeg.jni.avformat;

import de.lanteno.jni.NativeOnly;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.Struct;

@PlatformTarget(name = "libavformat/avformat.h")
public class AVOutputFormat extends Struct<AVOutputFormat> {

    public static final long SIZEOF;

    protected AVOutputFormat(long ptr) {
        super(ptr);
    }

    @NativeOnly
    private static native long SIZEOF();

    public native int flags();

    public native void flags(int flags);

    static {
        SIZEOF = SIZEOF();
    }
}
