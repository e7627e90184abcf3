/*
 * Java view of a native stream struct. Most members are native getter/setter pairs, each reading
 * or writing one field: timing (time base, start time, duration, frame rates), disposition,
 * discard, aspect ratio, metadata and codec parameters. The index methods are plain Java that pass
 * this object's pointer, ptr, to AVFormatLib, so they act on the same stream the native accessors
 * see.
 */
package de.lanteno.ffmpeg.jni.avformat;

import de.lanteno.ffmpeg.jni.avcodec.AVCodecParameters;
import de.lanteno.ffmpeg.jni.avutil.AVDictionary;
import de.lanteno.ffmpeg.jni.avutil.AVRational;
import de.lanteno.jni.NativeOnly;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.Struct;

@PlatformTarget(name = "libavformat/avformat.h")
public class AVStream extends Struct<AVStream> {

    public static final long SIZEOF;

    protected AVStream(long ptr) {
        super(ptr);
    }

    public native int index();

    public native void index(int index);

    public native AVRational time_base();

    public native void time_base(AVRational time_base);

    public native long start_time();

    public native void start_time(long start_time);

    public native long duration();

    public native void duration(long duration);

    public native int disposition();

    public native void disposition(int disposition);

    public native int discard();

    public native void discard(int discard);

    public native AVRational sample_aspect_ratio();

    public native void sample_aspect_ratio(AVRational sample_aspect_ratio);

    public native Pointer<AVDictionary> metadata();

    public native void metadata(Pointer<AVDictionary> metadata);

    public native AVRational avg_frame_rate();

    public native void avg_frame_rate(AVRational avg_frame_rate);

    /**
     * Reports how many index entries this stream holds, as counted natively by AVFormatLib for the
     * stream pointer.
     */
    public int index_get_entries_count() {
        return AVFormatLib.avformat_index_get_entries_count(ptr);
    }

    /**
     * Looks up the index entry at the given position natively and returns a pointer to it. Use
     * index_get_entries_count() to learn how many positions exist.
     */
    public Pointer<AVIndexEntry> index_get_entry(int index) {
        return AVFormatLib.avformat_index_get_entry(ptr, index);
    }

    /**
     * Adds an entry built from the five arguments to this stream's index. The native call's int
     * result is returned unchanged, so callers must interpret it themselves.
     */
    public int add_index_entry(
            final long pos,
            final long timestamp,
            final int size,
            final int distance,
            final int flags
    ) {
        return AVFormatLib.av_add_index_entry(
                ptr,
                pos,
                timestamp,
                size,
                distance,
                flags
        );
    }

    public native AVRational r_frame_rate();

    public native void r_frame_rate(AVRational r_frame_rate);

    public native Pointer<AVCodecParameters> codecpar();

    public native void codecpar(Pointer<AVCodecParameters> parameters);

    @NativeOnly
    private static native long SIZEOF();

    static {
        SIZEOF = SIZEOF();
    }

}
