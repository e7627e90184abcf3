/*
 * Java view of a native index entry struct. Each getter and setter pair reads or writes one field
 * in native memory through the struct pointer: position, timestamp, flags, size or minimum
 * distance. SIZEOF is fetched from native code in the static initializer.
 */
package de.lanteno.ffmpeg.jni.avformat;

import de.lanteno.jni.NativeOnly;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.Struct;

@PlatformTarget(name = "libavformat/avformat.h")
public class AVIndexEntry extends Struct<AVIndexEntry> {

    public static final long SIZEOF;

    protected AVIndexEntry(long ptr) {
        super(ptr);
    }

    public native long pos();

    public native void pos(long pos);

    public native long timestamp();

    public native void timestamp(long timestamp);

    public native int flags();

    public native void flags(int flags);

    public native int size();

    public native void size(int size);

    public native int min_distance();

    public native void min_distance(int distance);

    @NativeOnly
    private static native long SIZEOF();

    static {
        SIZEOF = SIZEOF();
    }

}
