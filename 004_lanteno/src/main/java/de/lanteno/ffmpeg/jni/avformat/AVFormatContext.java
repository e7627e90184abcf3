/*
 * Wraps a native format context used either to write a container or to read one. Writing goes
 * through alloc_output_context2, new_stream, write_header, write_frame or interleaved_write_frame,
 * write_trailer and finally safeFree. Reading goes through alloc_context, open_input,
 * find_stream_info, reads and seeks, and finally safe_close_input. peekFrame and
 * read_frame_buffered share a queue of read-ahead packets, and open_input records failure in a
 * flag that makes closing skip the native close.
 */
package de.lanteno.ffmpeg.jni.avformat;

import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.FFmpegException;
import de.lanteno.ffmpeg.jni.avcodec.AVCodec;
import de.lanteno.ffmpeg.jni.avcodec.AVPacket;
import de.lanteno.ffmpeg.jni.avutil.AVDictionary;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.FixedLength;
import de.lanteno.jni.NativeConstant;
import de.lanteno.jni.NativeFunction;
import de.lanteno.jni.NativeHeader;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.Struct;

import java.nio.channels.Channel;
import java.nio.channels.ClosedByInterruptException;
import java.util.LinkedList;
import java.util.Queue;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@NativeHeader("libavformat/avformat.h")
public class AVFormatContext extends Struct<AVFormatContext> {
	/**
	 * Struct size reported by native code when the class loads.
	 */
	public static final long SIZEOF = SIZEOF();
	/**
	 * Read-ahead packets in the order they were read. Created on the first peekFrame, drained
	 * front first by read_frame_buffered, and released by flush_context.
	 */
	private Queue<AVPacket> packetBuffer;
	/**
	 * Set only when open_input gets a negative result. safe_close_input then does nothing.
	 */
	private boolean openInputFailed;
	
	protected AVFormatContext(long peer) {
		super(peer);
	}

	public native Pointer<AVInputFormat> iformat();
	public native void iformat(Pointer<AVInputFormat> value);

	public native Pointer<AVOutputFormat> oformat();
	public native void oformat(Pointer<AVOutputFormat> value);
	public native Pointer<AVIOContext> pb();
	public native void pb(Pointer<AVIOContext> value);

	public native int nb_streams();
	public native void nb_streams(int value);
	public native PPointer<AVStream> streams();
	public native void streams(PPointer<AVStream> value);
	
	@FixedLength("1024")
	public native String filename();
	public native void filename(@FixedLength("1024") String value);

	public native long start_time();
	public native void start_time(long value);
	public native long duration();
	public native void duration(long value);
	public native int bit_rate();
	public native void bit_rate(int value);
	public native int flags();
	public native void flags(int value);
	public native Pointer<AVDictionary> metadata();
	public native void metadata(Pointer<AVDictionary> value);
	
	public native int strict_std_compliance();
	public native void strict_std_compliance(int value);
	
	/**
	 * Flag values are read from native code once, at class load.
	 */
	public final static int AVFMT_GLOBALHEADER = AVFMT_GLOBALHEADER();
	
	
	public static final int AVFMT_FLAG_KEEP_SIDE_DATA = AVFMT_FLAG_KEEP_SIDE_DATA();


	@NativeConstant
	private static native int AVFMT_GLOBALHEADER();

	@NativeConstant
	private static native int AVFMT_FLAG_KEEP_SIDE_DATA();
	
	/**
	 * codec must not be null, since its pointer is read directly.
	 */
	public void video_codec(AVCodec codec) {
		AVFormatLib.av_format_set_video_codec(this.ptr, codec.ptr);
	}
	
	@NativeFunction
	private static native long SIZEOF();
	
	@Nonnull
	public static AVFormatContext alloc_output_context2(AVOutputFormat fmt, String formatName, String filename) {
		// Temporary out-parameter slot, freed in finally whether or not allocation succeeds. The
		// context it receives belongs to the caller, who releases it with safeFree.
		PPointer<AVFormatContext> ppFormatContext = PPointer.allocate(AVFormatContext.class);
		try {
			int res = AVFormatLib.avformat_alloc_output_context2(ppFormatContext,
					(fmt == null) ? null : fmt.ptr,
					formatName, filename);
			// The result is checked before the slot is dereferenced.
			FFmpegException.check(res);
			Pointer<AVFormatContext> fc = ppFormatContext.dereference().asPointer(AVFormatContext.class);
			return fc.get();
		} finally {
			STDLib.free(ppFormatContext);
		}
	}

	/**
	 * A null codec is passed to native code as a null pointer.
	 */
	public AVStream new_stream(AVCodec c) {
		return AVFormatLib.avformat_new_stream(this.ptr, c == null ? null : c.ptr).get();
	}

	/**
	 * Skips a null wrapper, a null pointer and a zero peer. Returns null so callers can write oc =
	 * safeFree(oc).
	 */
	public static AVFormatContext safeFree(AVFormatContext oc) {
		if ((oc != null) && (oc.ptr != null) && (oc.ptr.getPeer() != 0)) {
			AVFormatLib.avformat_free_context(oc.ptr);
		}
		return null;
	}
	
	public void write_trailer()  {
		FFmpegException.check(AVFormatLib.av_write_trailer(this.ptr));
	}

	/**
	 * Interrupt status is tested after the native call returns, so an interrupted thread gets
	 * ClosedByInterruptException even if the write succeeded. isInterrupted leaves the flag set.
	 * Checked exceptions escape unchecked through sneakyThrow.
	 */
	public void interleaved_write_frame(AVPacket packet) {
		try {
			int res = AVFormatLib.av_interleaved_write_frame(this.ptr, packet == null ? null : packet.ptr);
			if (Thread.currentThread().isInterrupted()) {
				throw new ClosedByInterruptException();
			}
			FFmpegException.check(res);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Same interrupt and error handling as interleaved_write_frame, but the packet goes straight
	 * to the native writer.
	 */
	public void write_frame(AVPacket pkt) {
		try {
			int res = AVFormatLib.av_write_frame(this.ptr, pkt == null ? null : pkt.ptr);
			if (Thread.currentThread().isInterrupted()) {
				throw new ClosedByInterruptException();
			}
			FFmpegException.check(res);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public void dump_format(int index, String url, int isOutput) {
		AVFormatLib.av_dump_format(this.ptr, index, url, isOutput);
	}

	public void write_header(@Nullable PPointer<AVDictionary> options) {
		int ret;
		ret = AVFormatLib.avformat_write_header(this.ptr, options);		
		FFmpegException.check(ret);
	}
	
	public static AVFormatContext alloc_context() {
		return AVFormatLib.avformat_alloc_context().get();
	}
	
	/**
	 * Order matters. First buffered packets are released, then the IO context and its buffer are
	 * freed and pb is set to null, then the context is closed through a temporary
	 * pointer-to-pointer freed in finally. Returns null so callers can write s =
	 * safe_close_input(s).
	 */
	public static AVFormatContext safe_close_input(AVFormatContext s) {
		if ((s != null) && (!s.openInputFailed) &&(s.ptr != null) && (s.ptr.getPeer() != 0)) {
			s.flush_context();
			s.pb( AVIOContext.safeFree(s.pb()));
			PPointer<AVFormatContext> pp = PPointer.pointerTo(s.ptr);
			try {
				AVFormatLib.avformat_close_input(pp);
			} finally {
				STDLib.free(pp);
			}
		}
		return null;
	}
	
	public void open_input(Channel ch, int seekable,
			AVInputFormat fmt,
			PPointer<AVDictionary> options) {
		int ret = AVFormatLib.avformat_open_input(this.ptr, ch, seekable, 
				fmt == null ? null : fmt.ptr,
				options);
		
		// Recording the failure before throwing keeps later cleanup from closing a context that
		// was never opened.
		if (ret < 0) {
			this.openInputFailed = true;
			throw new FFmpegException(ret);
		}
	}

	public void find_stream_info(PPointer<AVDictionary> options) {
		FFmpegException.check(AVFormatLib.avformat_find_stream_info(this.ptr, options));
	}


	/**
	 * Reads the next frame into pkt and also queues a new packet referencing the same data, unless
	 * the result is EOF. pkt still belongs to the caller. For example, two peeks followed by three
	 * read_frame_buffered calls return the two queued packets in order, and then read a new frame.
	 */
	public int peekFrame(AVPacket pkt) {
		if (this.packetBuffer == null) {
			this.packetBuffer = new LinkedList<AVPacket>();
		}
		int ret = read_frame(pkt);
		if (ret != AVUtilLib.AVERROR_EOF) {
			this.packetBuffer.add(pkt.ref(AVPacket.allocAndInit()));
		}
		
		return ret;
	}

	/**
	 * Drops the queue's reference to each packet, then empties the queue. The queue itself is kept
	 * for later peeks.
	 */
	public void flush_context() {
		if (this.packetBuffer != null) {
			for (AVPacket p : this.packetBuffer)
				p.unref();
			this.packetBuffer.clear();
		}
	}

	// Hands out a previously peeked packet first, otherwise reads the next frame.
	public int read_frame_buffered(AVPacket pkt) {
		// Null is rejected before polling, so no queued packet is dropped on a bad call.
		Preconditions.checkNotNull(pkt, "av_read_frame called with null packet pointer");
		if (this.packetBuffer != null) {
			AVPacket peeked = this.packetBuffer.poll();
			if (peeked != null) {
				// Moves the data into pkt, then releases the queue's own reference. 0 reports
				// success, as a native read would.
				peeked.ref(pkt);
				peeked.unref();
				return 0;
			}
		}
		return read_frame(pkt);
	}
	
	/**
	 * Reads into a temporary packet, then references its data into pkt. The finally block releases
	 * the temporary on success and on error alike. EOF comes back as the return value, not as an
	 * exception.
	 */
	private int read_frame(AVPacket pkt) {
		AVPacket clone = AVPacket.allocAndInit();
		try {
			int res = AVFormatLib.av_read_frame(this.ptr, clone.ptr);
			if (res < 0 && res != AVUtilLib.AVERROR_EOF) {
				FFmpegException.check(res);
			}
			clone.ref(pkt);
			return res;
		} finally {
			clone.unref();
		}
	}
	

	public void seek_file(int stream_index, long min_ts, long ts, long max_ts,
			int flags) {
		FFmpegException.check(AVFormatLib.avformat_seek_file(this.ptr, stream_index, min_ts, ts, max_ts, flags));		
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast is erased, so the original throwable propagates unchanged. The
		// RuntimeException return type only lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}
	
}
