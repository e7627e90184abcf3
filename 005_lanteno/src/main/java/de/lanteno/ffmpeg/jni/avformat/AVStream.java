/*
 * Wraps one native stream of a format context and exposes its fields as native getter/setter
 * pairs. Index-table and side-data operations are routed through AVFormatLib and AVCodecLib using
 * this struct's pointer. Instances come from AVFormatContext.new_stream or from the context's
 * streams array.
 */
package de.lanteno.ffmpeg.jni.avformat;

import de.lanteno.ffmpeg.FFmpegException;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecLib;
import de.lanteno.ffmpeg.jni.avcodec.AVCodecParameters;
import de.lanteno.ffmpeg.jni.avcodec.AVPacketSideData;
import de.lanteno.ffmpeg.jni.avcodec.AVPacketSideDataType;
import de.lanteno.ffmpeg.jni.avutil.AVDictionary;
import de.lanteno.ffmpeg.jni.avutil.AVRational;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.Include;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;

import javax.annotation.Nullable;

@Include("libavformat/avformat.h")
public class AVStream extends Struct<AVStream> {


	public static final long SIZEOF = SIZEOF();



	protected AVStream(long ptr) {
		super(ptr);
	}



	public native int index();


	public native void index(int i);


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
	 * @return number of timestamp/filepos index entries
	 */
	public int index_get_entries_count() {
		return AVFormatLib.avformat_index_get_entries_count(ptr);
	}


	/**
	 * The returned pointer wraps whatever the native lookup yields, so check it before use when i
	 * may be out of range.
	 */
	public Pointer<AVIndexEntry> index_get_entry(int i) {
		return AVFormatLib.avformat_index_get_entry(ptr, i);
	}


	/**
	 * Returns the native result unchecked, so callers must test it themselves. add_side_data, by
	 * contrast, passes its code to FFmpegException.check.
	 */
	public int add_index_entry(long pos, long timestamp, int size, int min_distance, int flags) {
		return AVFormatLib.av_add_index_entry(ptr, pos, timestamp, size, min_distance, flags);
	}


	public native AVRational r_frame_rate();


	public native void r_frame_rate(AVRational r_frame_rate);


	public native Pointer<AVCodecParameters> codecpar();


	public native void codecpar(Pointer<AVCodecParameters> codecpar);
	

	@SizeOf private static native long SIZEOF();

	
	/**
	 * May return null, as annotated. nb_side_data gives the count to read alongside it.
	 */
	@Nullable
	public native Pointer<AVPacketSideData> side_data();
	
	
	public native int 	nb_side_data();
	
	
	/**
	 * data and size are handed straight to AVCodecLib. The resulting error code goes through
	 * FFmpegException.check.
	 */
	public void add_side_data(AVPacketSideDataType type, BytePointer data, int size) {
		int error = AVCodecLib.av_stream_add_side_data(ptr, type, data, size);
		FFmpegException.check(error);
	}

}
