/*
 * Getter and setter pairs over the native stream struct inside a format context. They cover the
 * stream's index, codec context, timing, discard mode, aspect ratio, metadata and seek index.
 * start_time and duration are counted in units of time_base, and each setter writes straight into
 * native memory.
 */
package de.lanteno.ffmpeg.jni.avformat;

import de.lanteno.ffmpeg.jni.avcodec.AVCodecContext;
import de.lanteno.ffmpeg.jni.avutil.AVDictionary;
import de.lanteno.ffmpeg.jni.avutil.AVRational;
import de.lanteno.jni.Imports;
import de.lanteno.jni.NativeBinding;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.Struct;

@Imports(value = "libavformat/avformat.h")
public class AVStream extends Struct<AVStream> {
    public static final long SIZEOF = SIZEOF();

    protected AVStream(long peer) {
        super(peer);
    }

    public native int index();
    public native void index(int index);
    public native Pointer<AVCodecContext> codec();
    public native void codec(Pointer<AVCodecContext> codec);
    /**
     * Timestamps are scaled by this value: with a time_base of 1/90000, a duration of 180000 is
     * two seconds.
     */
    public native AVRational time_base();
    public native void time_base(AVRational time_base);
    public native long start_time();
    public native void start_time(long start_time);
    public native long duration();
    public native void duration(long duration);
    public native int discard();
    public native void discard(int discard);
    public native AVRational sample_aspect_ratio();
    public native void sample_aspect_ratio(AVRational sample_aspect_ratio);
    public native Pointer<AVDictionary> metadata();
    public native void metadata(Pointer<AVDictionary> metadata);
    /**
     * Points to an array whose length is nb_index_entries; reading beyond that count goes past the
     * array.
     */
    public native Pointer<AVIndexEntry> index_entries();
    public native void index_entries(Pointer<AVIndexEntry> index_entries);
    public native int nb_index_entries();
    public native void nb_index_entries(int nb_index_entries);
    public native AVRational r_frame_rate();
    public native void r_frame_rate(AVRational r_frame_rate);

    @NativeBinding
    private static native long SIZEOF();
}
