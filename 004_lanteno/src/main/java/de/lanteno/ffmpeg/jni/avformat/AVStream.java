/*
 * Exposes the fields of libavformat's AVStream struct to Java, each through a native getter and a
 * same-named setter that writes the native memory. Rationals such as time_base and the frame rates
 * come back as AVRational objects. Codec parameters, metadata and the index table come back as
 * Pointer handles rather than copies of the target structs. The struct size is read from native
 * code once, when the class loads.
 */
package de.lanteno.ffmpeg.jni.avformat;

import de.lanteno.ffmpeg.jni.avcodec.AVCodecParameters;
import de.lanteno.ffmpeg.jni.avutil.AVDictionary;
import de.lanteno.ffmpeg.jni.avutil.AVRational;
import de.lanteno.jni.NativeFunction;
import de.lanteno.jni.NativeHeader;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.Struct;

@NativeHeader(
        value = {"libavformat/avformat.h"}
)

public class AVStream extends Struct<AVStream> {
    // Computed in the static initializer by a native call, so the native library must already be
    // loaded before AVStream is first touched, or class initialization fails.
    public static final long SIZEOF = SIZEOF();

    // Protected, so code outside the package cannot build a stream from an arbitrary address;
    // instances come from pointers to existing native streams.
    protected AVStream(long address) {
        super(address);
    }

    public native int index();

    public native void index(int index);

    public native AVRational time_base();

    public native void time_base(AVRational time_base);

    public native long start_time();

    public native void start_time(long start_time);

    // Like start_time, this is counted in time_base units, so it needs time_base to convert to
    // seconds.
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

    public native Pointer<AVIndexEntry> index_entries();

    public native void index_entries(Pointer<AVIndexEntry> index_entries);

    // Gives how many entries lie behind index_entries, so a write to one of these two fields
    // should keep the other consistent with it.
    public native int nb_index_entries();

    public native void nb_index_entries(int nb_index_entries);

    public native AVRational r_frame_rate();

    public native void r_frame_rate(AVRational r_frame_rate);

    public native Pointer<AVCodecParameters> codecpar();

    public native void codecpar(Pointer<AVCodecParameters> codecpar);

    @NativeFunction
    private static native long SIZEOF();

}
