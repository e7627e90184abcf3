package de.lanteno.ffmpeg.jni.avformat;

import de.lanteno.ffmpeg.jni.avcodec.AVCodecParameters;
import de.lanteno.ffmpeg.jni.avutil.AVDictionary;
import de.lanteno.ffmpeg.jni.avutil.AVRational;
import de.lanteno.jni.Include;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;

@Include(header = "libavformat/avformat.h")
public class AVStream
extends Struct<AVStream> {

	/**
	 * Size of the native struct, read once at class initialization.
	 */
	public static final long SIZEOF = SIZEOF();
	
	@SizeOf
    private static native long SIZEOF();
	
	/**
	 * Takes the native address of an existing stream struct.
	 */
	protected AVStream(long ptr) {
		super(ptr);
	}

    native public int index();
    native public void index(int index);

    /**
     * This is the fundamental unit of time (in seconds) in terms
     * of which frame timestamps are represented. For fixed-fps content,
     * timebase should be 1/framerate and timestamp increments should be
     * identically 1.
     */
    native public AVRational time_base();
    /**
     * Timestamps such as start_time and duration count in this unit, so with 1/90000 a duration of
     * 180000 is 2 seconds.
     */
    native public void time_base(AVRational time_base);

    /**
     * Decoding: pts of the first frame of the stream in presentation order, in stream time base.
     * Only set this if you are absolutely 100% sure that the value you set
     * it to really is the pts of the first frame.
     * This may be undefined (AV_NOPTS_VALUE).
     */
    native public long start_time();
    native public void start_time(long start_time);
    
    /**
     * Decoding: duration of the stream, in stream time base.
     * If a source file does not specify a duration, but does specify
     * a bitrate, this value will be estimated from bitrate and file size.
     */
    native public long duration();
    native public void duration(long duration);
    
    native public int disposition();
    native public void disposition(int disposition);

    native public int discard();
    native public void discard(int discard);

    native public AVRational sample_aspect_ratio();
    native public void sample_aspect_ratio(AVRational rational);

    native public Pointer<AVDictionary> metadata();
    native public void metadata(Pointer<AVDictionary> metadata);

    /**
     * Average framerate
     */
    native public AVRational avg_frame_rate();
    native public void avg_frame_rate(AVRational rational);

    /**
     * Real base framerate of the stream.
     * This is the lowest framerate with which all timestamps can be
     * represented accurately (it is the least common multiple of all
     * framerates in the stream). Note, this value is just a guess!
     * For example, if the time base is 1/90000 and all frames have either
     * approximately 3600 or 1800 timer ticks, then r_frame_rate will be 50/1.
     */
    native public AVRational r_frame_rate();
    native public void r_frame_rate(AVRational r_frame_rate);

    /**
     * index_entries points to nb_index_entries elements, so set both together to keep readers
     * inside the array.
     */
    native public Pointer<AVIndexEntry> index_entries();
    native public void index_entries(Pointer<AVIndexEntry> entries);

    native public int nb_index_entries();
    native public void nb_index_entries(int nb_index_entries);
    
    /**
     * Points to the codec parameters struct held by the native stream.
     */
    native public Pointer<AVCodecParameters> codecpar();
    native public void codecpar(Pointer<AVCodecParameters> codecpar);
}
