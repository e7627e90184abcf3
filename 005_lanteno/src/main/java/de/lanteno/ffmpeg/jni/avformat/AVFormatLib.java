package de.lanteno.ffmpeg.jni.avformat;

import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.jni.avcodec.AVCodec;
import de.lanteno.ffmpeg.jni.avcodec.AVPacket;
import de.lanteno.ffmpeg.jni.avutil.AVDictionary;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.CType;
import de.lanteno.jni.Constant;
import de.lanteno.jni.Include;
import de.lanteno.jni.Includes;
import de.lanteno.jni.NativeExport;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;

import java.nio.channels.Channel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.channels.WritableByteChannel;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Highlevel container access
 */
@Includes({ @Include("libavformat/avformat.h"), @Include("libavformat/avio.h") })
public class AVFormatLib extends de.lanteno.ffmpeg.jni.NativeLibrary {
	

	// Shared with ChannelSeekCallback for its trace and warning output.
	public static Logger log = LoggerFactory.getLogger(AVFormatLib.class.getName());
	
	// whence values for the seek callback
	final static int SEEK_SIZE = AVSEEK_SIZE();
	final static int SEEK_FORCE = AVSEEK_FORCE();
	
	
	
	/** Library identifier string */
	public final static String ident = LIBAVFORMAT_IDENT();
	
	
	public static final int FLAG_ONE = 1;
	
	public static final int FLAG_DEFAULT = 1;
	
	public static final int DEFAULT_BUFFER_SIZE = 1024;
	
	// ************************************************
	// main function
	// ************************************************
	/**
	 * Returns the license of the avformat library.
	 */
	public static native BytePointer avformat_license();


	public static native BytePointer avformat_configuration();
	

	public static native Pointer<AVInputFormat> av_find_input_format(String short_name);    


	private static native int avformat_open_input(PPointer<AVFormatContext> p, String filename, Pointer<AVInputFormat> fmt, @Nullable PPointer<AVDictionary> options);


	// Opens an already allocated context on a Java channel instead of a file. pb is set to a
	// read-only custom IO context before the open call, so the library reads through the channel
	// callbacks.
	static int openInput(
			final Pointer<AVFormatContext> pFormatCtx,
			final Channel channel, final int buffer_size, 
			Pointer<AVInputFormat> fmt,
			@Nullable PPointer<AVDictionary> options) {
		
		// The context must already exist, because pb is written into it before opening.
		Preconditions.checkArgument(pFormatCtx != null && pFormatCtx.getPeer() != 0);
		
		Pointer<AVIOContext> avioCtx = allocIOContext(channel, buffer_size, 0);
		
		final AVFormatContext formatCtx = pFormatCtx.get();
		formatCtx.pb(avioCtx);

		int error;
		// The open call needs a double pointer; the temporary slot holding pFormatCtx is freed in
		// finally.
		PPointer<AVFormatContext> ppCtx = PPointer.allocate(AVFormatContext.class);
		try {
			ppCtx.setPointer(pFormatCtx);
		
			error = avformat_open_input(ppCtx, "", fmt, options);
			// On failure the peeked packets are dropped and the IO context made above is released
			// here, since this method created it.
			if (error < 0) {
				formatCtx.flush_context();
				// avformat_open_input should free the context on its own
				AVIOContext.safeFree(avioCtx);
			}
			
		}
		finally {
			STDLib.free(ppCtx);
		}
		
		// Returns the raw code; open_input decides whether to throw.
		return error;
	}
	
	
	static native int avformat_find_stream_info(Pointer<AVFormatContext> ic, PPointer<AVDictionary> options);

	
	static native void avformat_close_input(PPointer<AVFormatContext> s);

	
	static native Pointer<AVFormatContext> avformat_alloc_context();

	
	@NativeExport
	private static native Pointer<AVIOContext> avio_alloc_context_cb(
			@CType("uint8_t*") Pointer<Byte> buffer,
			int buffer_size, int write_flag, 
			AVFormatLib.ReadPacketCallback readpkCB,
			AVFormatLib.WritePacketCallback writepkCB, 
			AVFormatLib.SeekCallback seekCB);
	
	
	/**
	 * Assigns us an AVIOContext with callbacks to read or write from the channel. 
	 * the channel must either implement ReadableByteChannel or WritableByteChannel.
	 * @return a pointer to AVIOContext
	 * @param channel the stream to read from or write to
	 * @param bufferSize the buffer size
	 * @param writeFlag only 0 (open as readable) or 1 (open as writable) allowed.
	 */
	static Pointer<AVIOContext> allocIOContext(Channel channel, int bufferSize, int writeFlag) {
		Preconditions.checkNotNull(channel, "channel must not be null");
		Preconditions.checkArgument(channel instanceof ReadableByteChannel || channel instanceof WritableByteChannel, "channel must implement one of ReadableByteChannel or WritableByteChannel");
		Preconditions.checkArgument(bufferSize >= 0, "buffer_size must be greater zero.");
		Preconditions.checkArgument(writeFlag == 0 || writeFlag == 1, "write_flag must either be 0 or 1");
		

		// The buffer comes from av_malloc and belongs to the returned context;
		// AVIOContext.safeFree releases both.
		BytePointer bytePtr = AVUtilLib.av_malloc(bufferSize).asBytePointer();
		ReadChannelCallback readPkCB = null;
		// A channel implementing both interfaces gets both callbacks; writeFlag selects the
		// direction the library uses.
		if (channel instanceof ReadableByteChannel) {
			readPkCB = new ReadChannelCallback((ReadableByteChannel)channel);
		}
		
		WriteChannelCallback writePkCB = null;
		if (channel instanceof WritableByteChannel) {
			writePkCB = new WriteChannelCallback((WritableByteChannel)channel);
		}

		ChannelSeekCallback seekCB = null;
		// A channel that is not seekable gets no seek callback, so the library cannot seek it.
		if (channel instanceof SeekableByteChannel) {
			seekCB = new ChannelSeekCallback((SeekableByteChannel)channel);
		}
		
		Pointer<AVIOContext> pIoCtx = avio_alloc_context_cb(bytePtr, bufferSize, writeFlag, readPkCB, writePkCB, seekCB);
		return pIoCtx;
	}
	
	
	@NativeExport
	static native void avio_free_context(Pointer<AVIOContext> pb);

	
	static native int av_read_frame(Pointer<AVFormatContext> fmt_ctx, Pointer<AVPacket> ppkt);

	
	@Constant
	private static native int AVSEEK_SIZE();
	
	
	@Constant
	private static native int AVSEEK_FORCE();
	
	
	@Constant
	private static native String LIBAVFORMAT_IDENT();


	// *****************************************
	// Stream
	// *****************************************
	

	/** Returns the number of entries in the stream's index */
	static native int avformat_index_get_entries_count(Pointer<AVStream> stream);


	// Expected to be called with 0 <= index < avformat_index_get_entries_count(stream).
	static native Pointer<AVIndexEntry> avformat_index_get_entry(
			Pointer<AVStream> stream, 
			int index);


	static native int av_add_index_entry(
			Pointer<AVStream> stream, 
			long pos, long timestamp, int size, int min_distance, int flags);


	static native void av_dump_format(Pointer<AVFormatContext> ic, int index, String url, int is_output);
	

	static native int avformat_write_header(
			Pointer<AVFormatContext> s,
			PPointer<AVDictionary> options);
	
	
	static native int av_write_trailer(Pointer<AVFormatContext> s);


	static native int av_write_frame(
			Pointer<AVFormatContext> s, 
			Pointer<AVPacket> pkt);


	static native int av_interleaved_write_frame(
			Pointer<AVFormatContext> s, 
			Pointer<AVPacket> pkt);
	

	// *****************************************
	// container/stream handling
	// *****************************************
	
	/**
	 * @see AVFormatContext#alloc_output_context2(AVOutputFormat, String, String)
	 * @param ppAVFormatContext out: points to the succsessfully create AVFormatContext
	 * @param oformat the output format
	 * @param format_name name of the format
	 * @param filename name of the file
	 * @return < 0 on failure
	 * @see AVOutputFormat
	 */
	static native int avformat_alloc_output_context2(
			PPointer<AVFormatContext> ppAVFormatContext, 
			Pointer<AVOutputFormat> oformat,
			String format_name, 
			String filename);
	
	
	static native void avformat_free_context(Pointer<AVFormatContext> s);


	static native Pointer<AVStream> avformat_new_stream(
			Pointer<AVFormatContext> s, 
			Pointer<AVCodec> c);
	
	
	/**
	 * Seeks in the timebase of the given streams.
	 * @param s the format context
	 * @param stream_index index or -1 for default stream
	 * @param min_ts smallest timestamp allowed
	 * @param ts target timestamp
	 * @param max_ts largest timestamp allowed
	 */
	static native int avformat_seek_file(
			Pointer<AVFormatContext> s, 
			int stream_index, 
			long min_ts, long ts, long max_ts,
			int flags);

}
