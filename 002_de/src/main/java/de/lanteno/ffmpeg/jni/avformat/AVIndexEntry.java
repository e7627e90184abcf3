/*
 * Wraps one entry of a stream's seek index, giving its byte position, timestamp and minimum
 * distance with getter and setter pairs; entries are reached through AVStream.index_entries.
 */
package de.lanteno.ffmpeg.jni.avformat;

import de.lanteno.jni.Imports;
import de.lanteno.jni.NativeBinding;
import de.lanteno.jni.Struct;

@Imports(value = "libavformat/avformat.h")
public class AVIndexEntry extends Struct<AVIndexEntry> {
    public static final long SIZEOF = SIZEOF();

    protected AVIndexEntry(long peer) {
        super(peer);
    }
    public native long pos();

    public native void pos(long pos);

    public native long timestamp();

    public native void timestamp(long timestamp);

    public native int min_distance();

    public native void min_distance(int min_distance);

    @NativeBinding
    private static native long SIZEOF();
}
