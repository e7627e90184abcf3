/*
 * Java view of a native input format struct that exposes only its name. The native struct size is
 * read once, at class initialization.
 */
package de.lanteno.ffmpeg.jni.avformat;

import de.lanteno.jni.NativeOnly;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.Struct;

@PlatformTarget(name = "libavformat/avformat.h")
public class AVInputFormat extends Struct<AVInputFormat> {

    public static final long SIZEOF;

    protected AVInputFormat(long ptr) {
        super(ptr);
    }

    public native String name();

    @NativeOnly
    private static native long SIZEOF();

    static {
        SIZEOF = SIZEOF();
    }
}
