/*
 * Exposes one FFmpeg dictionary entry's key and value strings through native accessors, reading
 * the native struct size once when the class loads.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.jni.Struct;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.NativeOnly;

@PlatformTarget(name = "libavutil/dict.h")
public class AVDictionaryEntry extends Struct<AVDictionaryEntry> {
    public static final long SIZEOF;
    static {
        SIZEOF = SIZEOF();
    }

    protected AVDictionaryEntry(long peer) {
        super(peer);
    }

    public native String key();

    public native String value();

    @NativeOnly
    private static native long SIZEOF();
}
