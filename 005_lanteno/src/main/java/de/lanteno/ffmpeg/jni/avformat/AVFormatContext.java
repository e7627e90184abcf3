package de.lanteno.ffmpeg.jni.avformat;

import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.FFmpegException;
import de.lanteno.ffmpeg.jni.avcodec.AVCodec;
import de.lanteno.ffmpeg.jni.avcodec.AVPacket;
import de.lanteno.ffmpeg.jni.avutil.AVDictionary;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.Constant;
import de.lanteno.jni.Include;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;

import java.nio.channels.Channel;
import java.nio.channels.ClosedByInterruptException;
import java.util.LinkedList;
import java.util.Queue;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.SneakyThrows;

/**
 * Java view of a native format context. Besides native fields it keeps a queue of peeked packets
 * and a flag that makes safe_close_input skip contexts whose open failed.
 */
@Include("libavformat/avformat.h")
public class AVFormatContext extends Struct<AVFormatContext> {
	

	/**
	 * Read from the native struct when the class loads.
	 */
	public static final long SIZEOF = SIZEOF();
	
	/**
	 * Set only by open_input on failure; safe_close_input then returns without touching native
	 * memory.
	 */
	private boolean openInputFailed;
	
	/**
	 * Created lazily by the first peekFrame; holds references to peeked packets until
	 * read_frame_buffered or flush_context consumes them.
	 */
	private Queue<AVPacket> packetBuffer;
	
	protected AVFormatContext(long ptr) {
		super(ptr);
	}
	
	@Constant private static native int AVFMT_GLOBALHEADER();
	
	public static final int AVFMT_GLOBALHEADER = AVFMT_GLOBALHEADER();


	// *******************************************
	// direct field access
	// *******************************************
	
	
	public native Pointer<AVInputFormat> iformat();
	
	
	public native void iformat(Pointer<AVInputFormat> iformat);
	
	
	public native Pointer<AVOutputFormat> oformat();
	
	
	public native void oformat(Pointer<AVOutputFormat> oformat);
	
	
	public native Pointer<AVIOContext> pb();
	
	
	public native void pb(Pointer<AVIOContext> pb);


	public native int nb_streams();
	
	
	public native void nb_streams(int nb_streams);
	
	
	public native PPointer<AVStream> streams();

	
	public native void streams(PPointer<AVStream> streams);
	
	
	public native Pointer<Byte> url();
	
	
	public native void url(Pointer<Byte> url);
    
	
	public native long start_time();
    
	
    /**
     * Sets the timestamp of the first frame, or AV_NOPTS_VALUE if
     * unknown
     * @see #find_stream_info(PPointer)
     */
	public native void start_time(long start_time);
	
    
	public native long duration();
    
	
    /**
     * Sets the duration of the stream, in AV_TIME_BASE fractional
     * seconds. Only set this value if you know this information.
     */
	public native void duration(long duration);


	public native int bit_rate();
    
	
    /**
     * Sets the total stream bitrate in bit/s, 0 if not
     * available. Never set it directly if the file_size and the
     * duration are known as FFmpeg can compute it automatically
     */
	public native void bit_rate(int bit_rate);
    
    
	public native int flags();


	/**
     * Sets format_context flags
	 * @see #flags()
	 * @see #AVFMT_GLOBALHEADER
	 */
	public native void flags(int flags);

	
	public native Pointer<AVDictionary> metadata();
	
	
	public native void metadata(Pointer<AVDictionary> metadata);
	
	
	public native int strict_std_compliance();
	
	
	public native void strict_std_compliance(int strict_std_compliance);
	
	
	public native Pointer<AVCodec> video_codec();

	
	/**
	 * @see #video_codec()
	 */
	public native void video_codec(Pointer<AVCodec> video_codec);
	
	
	@SizeOf private static native long SIZEOF();

	
	// **********************************************
	// API
	// **********************************************
	
	
	@Nonnull
	public static AVFormatContext alloc_output_context2(AVOutputFormat o_fmt, String format_name, String filename) {
		// Out slot for the allocated context; freed in finally, but only after the context pointer
		// has been read from it.
		PPointer<AVFormatContext> ppCtx = PPointer.allocate(AVFormatContext.class);
		try {
			int error = AVFormatLib.avformat_alloc_output_context2(ppCtx, (o_fmt == null ? null : o_fmt.ptr), format_name, filename);
			FFmpegException.check(error);

			return ppCtx.getPointer().asPointer(AVFormatContext.class).get();
		}
		finally {
			STDLib.free(ppCtx);
		}
	}
	
	
	public AVStream new_stream(AVCodec codec) {
		Pointer<AVStream> stream = AVFormatLib.avformat_new_stream(ptr, (codec == null ? null : codec.ptr));
		return stream.get();
	}

	
	/**
	 * A null wrapper or a zero peer is a no-op. Always returns null so callers can write ctx =
	 * safeFree(ctx).
	 */
	public static AVFormatContext safeFree(AVFormatContext formatCtx) {
		if (formatCtx == null || formatCtx.ptr == null || formatCtx.ptr.getPeer() == 0) {
			return null;
		}
		
		AVFormatLib.avformat_free_context(formatCtx.ptr);
		
		// in order to get nullnes
		return null;
	}
	
	
	public void write_trailer() {
		int error = AVFormatLib.av_write_trailer(this.ptr);
		FFmpegException.check(error);
	}

	
	/**
	 * An interrupt during the blocking native write is reported as ClosedByInterruptException and
	 * takes precedence over the error code; SneakyThrows lets the checked exception pass
	 * undeclared.
	 */
	@SneakyThrows
	public void interleaved_write_frame(AVPacket packet) {
		int err = AVFormatLib.av_interleaved_write_frame(ptr, (packet == null ? null : packet.ptr));
		if (Thread.currentThread().isInterrupted()) {
			throw new ClosedByInterruptException();
		}

		FFmpegException.check(err);
	}
	
	
	/**
	 * Same interrupt handling as interleaved_write_frame.
	 */
	@SneakyThrows
	public void write_frame(AVPacket packet) {
		int err = AVFormatLib.av_write_frame(ptr, (packet == null ? null : packet.ptr));
		if (Thread.currentThread().isInterrupted()) {
			throw new ClosedByInterruptException();
		}

		FFmpegException.check(err);
	}

	
	/**
	 * @see AVFormatLib#av_dump_format(Pointer, int, String, int)
	 */
	public void dump_format(int index, String url, int is_output) {
		AVFormatLib.av_dump_format(ptr, index, url, is_output);
	}

	
	public void write_header(@Nullable PPointer<AVDictionary> options) {
		final int error = AVFormatLib.avformat_write_header(ptr, options);
		FFmpegException.check(error);
	}
	
	
	// **********************************************
	// factory methods
	// **********************************************
	
	
	/**
	 * @see AVFormatLib#avformat_alloc_context()
	 */
	public static AVFormatContext alloc_context() {
		Pointer<AVFormatContext> formatCtxPtr = AVFormatLib.avformat_alloc_context();
		return formatCtxPtr.get();
	}
	
	
	/**
	 * Closes the given format context and sets it to nullptr. passing nullptr or an already closed
	 * context is safe and won't raise errors.
	 */
	public static AVFormatContext safe_close_input(AVFormatContext formatCtx) {
		
		// Contexts whose open failed are skipped, because openInput already released their IO
		// context on that path.
		if (formatCtx == null || formatCtx.openInputFailed || formatCtx.ptr == null || formatCtx.ptr.getPeer() == 0) {
			return null;
		}
		
		
		// clear packets
		formatCtx.flush_context();

		// The IO context and its buffer were allocated by this wrapper, so they are released here
		// and pb is cleared before the library closes the input.
		formatCtx.pb(AVIOContext.safeFree(formatCtx.pb()));

		
		// avformat_close_input takes a double pointer; the temporary slot is freed even if closing
		// throws.
		PPointer<AVFormatContext> formatCtxPtr = PPointer.pointerTo(formatCtx.ptr);
		try {
			AVFormatLib.avformat_close_input(formatCtxPtr);

		}
		finally {
			STDLib.free(formatCtxPtr);
		}

		return null;
	}
	

	/**
	 * The failure flag is recorded before throwing, so a later safe_close_input on this context
	 * does nothing.
	 */
	public void open_input(Channel readableChannel, int bufferSize, AVInputFormat fmt, PPointer<AVDictionary> options) {
		int error = AVFormatLib.openInput(this.ptr, readableChannel, bufferSize, (fmt == null ? null : fmt.ptr), options);
		if (error < 0) {
			openInputFailed = true;
			throw new FFmpegException(error);
		}
	}
	
	
	public void find_stream_info(PPointer<AVDictionary> options) {
		final int error = AVFormatLib.avformat_find_stream_info(ptr, options);
		FFmpegException.check(error);
	}
	
	
	/**
	 * Peeks a frame out of the stream and puts the frame into an internal buffer. Subsequent calls
	 * to read_frame_buffered will first return buffered packets.
	 * @see #read_frame_buffered(AVPacket)
	 */
	public int peekFrame(AVPacket packet) {
		// The caller's packet keeps its data too; the queue gets a separate reference.
		if (packetBuffer == null) {
			packetBuffer = new LinkedList<AVPacket>();
		}

		final int error = read_frame(packet);
		// Errors other than EOF already threw inside read_frame, so only successful reads are
		// queued.
		if (error != AVUtilLib.errorEof) {
			// put the reference into our buffer
			packetBuffer.add(packet.ref(AVPacket.allocAndInit()));
		}

		return error;
	}


	/**
	 * Releases every queued reference; the queue object stays allocated for later peeks.
	 */
	public void flush_context() {
		if (packetBuffer != null) {
			for (AVPacket packet : packetBuffer) {
				packet.unref();
			}

			packetBuffer.clear();
		}
	}
	
	
	/**
	 * @see AVFormatLib#av_read_frame(Pointer, Pointer)
	 */
	public int read_frame_buffered(AVPacket pkt) {
		Preconditions.checkNotNull(pkt, "av_read_frame called with null packet pointer");

		// Peeked packets are returned first, oldest first, before anything new is read from the
		// input.
		if (packetBuffer != null) {
			AVPacket bufferedPacket = packetBuffer.poll();
			// The caller's packet takes its own reference before the queued one is dropped, so the
			// data stays alive.
			if (bufferedPacket != null) {
				// move reference
				bufferedPacket.ref(pkt);
				
				// unref packet
				bufferedPacket.unref();
				
				return 0;
			}
		}
		
		return read_frame(pkt);
	}
	
	
	/**
	 * Reads into a temporary packet, references it into the given packet and
	 * unrefs the temporary packet immediately after av_read_frame in order to
	 * ease memory management.
	 * @see AVFormatLib#av_read_frame(Pointer, Pointer)
	 */
	private int read_frame(AVPacket pkt) {
		AVPacket pAvPacket = AVPacket.allocAndInit();
		try {
			final int error = AVFormatLib.av_read_frame(ptr, pAvPacket.ptr);
			// EOF is returned as a code rather than thrown, so callers can detect the end of
			// input.
			if (error < 0 && error != AVUtilLib.errorEof/* is okay in some case */) {
				FFmpegException.check(error);
			}

			// explained above
			pAvPacket.ref(pkt);
			
			return error;
		}
		finally {
			pAvPacket.unref();
		}
	}
	

	/**
	 * Throws FFmpegException on a negative result.
	 */
	public void seek_file(int stream_index, long min_ts, long ts, long max_ts, int flags) {
		int err = AVFormatLib.avformat_seek_file(ptr, stream_index, min_ts, ts, max_ts, flags);
		FFmpegException.check(err);
	}
	
	
}
