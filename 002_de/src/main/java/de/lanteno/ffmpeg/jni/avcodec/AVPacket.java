/*
 * Wraps a native packet struct with field accessors and lifecycle calls. A packet from alloc is
 * set up with init, has its payload released with free_packet, and has the struct itself released
 * with free. The two frees are separate because one drops the data and the other the memory from
 * STDLib.
 */
package de.lanteno.ffmpeg.jni.avcodec;

import de.lanteno.ffmpeg.jni.avutil.AVBufferRef;
import de.lanteno.ffmpeg.FFmpegException;
import de.lanteno.jni.NativeBinding;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.Struct;
import de.lanteno.jni.Labeled;
import de.lanteno.jni.Tagged;
import de.lanteno.jni.Imports;

@Imports("libavcodec/avcodec.h")
public class AVPacket extends Struct<AVPacket> {

	public static final long SIZEOF = SIZEOF();

	protected AVPacket(long address) {
		super(address);
	}

	public native Pointer<AVBufferRef> buf();

	public native void buf(Pointer<AVBufferRef> buffer);

	public native Pointer<Byte> data();

	public native void data(@Labeled("uint8_t*") Pointer<Byte> data);

	public native int size();

	public native void size(int size);

	public native long pts();

	public native void pts(@Labeled("int64_t") long pts);

	public native long dts();

	public native void dts(@Labeled("int64_t") long dts);

	public native int stream_index();

	public native void stream_index(int idx);

	public native int duration();

	public native void duration(int duration);

	public native long pos();

	public native void pos(long pos);

	public native int flags();

	public native void flags(int flags);

	public static final int
		AV_PKT_FLAG_KEY = AV_PKT_FLAG_KEY(),
		AV_PKT_FLAG_CORRUPT = AV_PKT_FLAG_CORRUPT();

	@Tagged
	private static native int AV_PKT_FLAG_KEY();

	@Tagged
	private static native int AV_PKT_FLAG_CORRUPT();

	@NativeBinding
	private static native long SIZEOF();

	/**
	 * Pair with free(), which releases the struct through the same STDLib.
	 */
	public static AVPacket alloc() {
		return STDLib.allocateStruct(AVPacket.class).get();
	}

	public void init() {
		AVCodecLib.av_init_packet(ptr);
	}

	public void free_packet() {
		AVCodecLib.av_free_packet(ptr);
	}

	public void free() {
		STDLib.free(ptr);
	}

	/**
	 * Copies this packet into pkt, not pkt into this: av_copy_packet takes the destination first,
	 * and this packet's pointer goes second.
	 */
	public void copy_packet(AVPacket pkt) {
		FFmpegException.checkError(AVCodecLib.av_copy_packet(pkt.ptr, ptr));
	}
}
