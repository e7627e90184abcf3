/*
 * Wraps a native demuxing or muxing context. For input, a context from alloc_context is opened on
 * a Java Channel by open_input and then read with read_frame_buffered. peekFrame can read ahead,
 * and peeked packets wait in a Java-side queue that read_frame_buffered drains before it reads
 * natively again. For output, alloc_output_context2 creates the context, new_stream adds streams,
 * and write_header, the frame writers and write_trailer follow in that order. safe_close_input and
 * safeFree tear the context down and return null, so a caller can clear its reference in the same
 * assignment.
 */
package de.lanteno.ffmpeg.jni.avformat;

import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.FfmpegException;
import de.lanteno.ffmpeg.jni.avcodec.AVCodec;
import de.lanteno.ffmpeg.jni.avcodec.AVPacket;
import de.lanteno.ffmpeg.jni.avutil.AVDictionary;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.NativeFunction;
import de.lanteno.jni.NativeOnly;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.Struct;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.nio.channels.Channel;
import java.nio.channels.ClosedByInterruptException;
import java.util.LinkedList;
import java.util.Queue;

import lombok.SneakyThrows;

@PlatformTarget(name = "libavformat/avformat.h")
public class AVFormatContext extends Struct<AVFormatContext> {

    protected AVFormatContext(long peer) {
        super(peer);
    }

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

    public native void start_time(long start_time);

    public native long duration();

    public native void duration(long duration);

    public native int bit_rate();

    public native void bit_rate(int bit_rate);

    public native int flags();

    public native void flags(int flags);

    public native Pointer<AVDictionary> metadata();

    public native void metadata(Pointer<AVDictionary> metadata);

    public native int strict_std_compliance();

    public native void strict_std_compliance(int strict_std_compliance);

    public native Pointer<AVCodec> video_codec();

    public native void video_codec(Pointer<AVCodec> video_codec);

    @NativeOnly
    private static native long SIZEOF();

    /**
     * Native struct size, queried once at class initialisation through the native-only accessor.
     */
    public static final long SIZEOF = SIZEOF();

    @NativeFunction
    private static native int AVFMT_GLOBALHEADER();

    /**
     * Flag value read from the native header once at class load.
     */
    public static final int AVFMT_GLOBALHEADER = AVFMT_GLOBALHEADER();

    @Nonnull
    public static AVFormatContext alloc_output_context2(AVOutputFormat oformat, String format_name, String filename) {
        PPointer<AVFormatContext> ctxPointer = PPointer.allocate(AVFormatContext.class);
        try {
            FfmpegException.checkError(AVFormatLib.avformat_alloc_output_context2(ctxPointer, oformat == null ? null : oformat.ptr, format_name, filename));
            return ctxPointer.getPointer().asPointer(AVFormatContext.class).get();
        } finally {
            STDLib.release(ctxPointer);
        }
    }

    public AVStream new_stream(AVCodec codec) {
        // A null codec becomes a native null; the returned pointer is wrapped as the stream
        // object.
        return AVFormatLib.avformat_new_stream(ptr, codec == null ? null : codec.ptr).get();
    }

    public static AVFormatContext safeFree(AVFormatContext ctx) {
        // Frees only when there is a live native peer, so null or a zero-peer context does
        // nothing. The null return supports ctx = safeFree(ctx).
        if (ctx != null && ctx.ptr != null && ctx.ptr.getPeer() != 0L) {
            AVFormatLib.avformat_free_context(ctx.ptr);
        }
        return null;
    }

    public void write_trailer() {
        FfmpegException.checkError(AVFormatLib.av_write_trailer(ptr));
    }

    @SneakyThrows
    public void interleaved_write_frame(AVPacket pkt) {
        int ret = AVFormatLib.av_interleaved_write_frame(ptr, pkt == null ? null : pkt.ptr);
        // an interrupted write is reported as ClosedByInterruptException, not as an error code
        if (Thread.currentThread().isInterrupted()) {
            throw new ClosedByInterruptException();
        }
        FfmpegException.checkError(ret);
    }

    @SneakyThrows
    public void write_frame(AVPacket pkt) {
        int ret = AVFormatLib.av_write_frame(ptr, pkt == null ? null : pkt.ptr);
        // an interrupted write is reported as ClosedByInterruptException, not as an error code
        if (Thread.currentThread().isInterrupted()) {
            throw new ClosedByInterruptException();
        }
        FfmpegException.checkError(ret);
    }

    public void dump_format(int index, String url, int is_output) {
        AVFormatLib.av_dump_format(ptr, index, url, is_output);
    }

    /**
     * options may be null; it is a double pointer so the native side can replace the dictionary.
     */
    public void write_header(@Nullable PPointer<AVDictionary> options) {
        FfmpegException.checkError(AVFormatLib.avformat_write_header(ptr, options));
    }

    public static AVFormatContext alloc_context() {
        return AVFormatLib.avformat_alloc_context().get();
    }

    public static AVFormatContext safe_close_input(AVFormatContext ctx) {
        // Contexts whose open_input failed are skipped, because openInput has already flushed them
        // and freed their I/O context. Otherwise the order is fixed: peeked packets are
        // unreferenced first, then the Java-built I/O context is freed and pb is set to the value
        // AVIOContext.safeFree returns, and only then is the native close called through a
        // temporary double pointer.
        if (ctx != null && !ctx.openInputFailed && ctx.ptr != null && ctx.ptr.getPeer() != 0L) {
            ctx.flush_context();
            Pointer<AVIOContext> ioContext = ctx.pb();
            ctx.pb(AVIOContext.safeFree(ioContext));
            PPointer<AVFormatContext> ctxPointer = PPointer.pointingTo(ctx.ptr);
            try {
                AVFormatLib.avformat_close_input(ctxPointer);
            } finally {
                STDLib.release(ctxPointer);
            }
        }
        return null;
    }

    /**
     * Set only by open_input on a negative result, and read by safe_close_input.
     */
    private boolean openInputFailed;

    public void open_input(Channel ch, int bufsize, AVInputFormat fmt,
            PPointer<AVDictionary> options) {
        int ret = AVFormatLib.openInput(ptr, ch, bufsize, fmt == null ? null : fmt.ptr, options);
        if (ret < 0) {
            // safe_close_input() skips closing a context whose opening failed
            openInputFailed = true;
            throw new FfmpegException(ret);
        }
    }

    public void find_stream_info(PPointer<AVDictionary> options) {
        FfmpegException.checkError(AVFormatLib.avformat_find_stream_info(ptr, options));
    }

    /**
     * Created lazily by the first peekFrame. It holds packets that still own a reference to their
     * data, oldest first.
     */
    private Queue<AVPacket> packetBuffer;

    /**
     * Peek packet.
     * <p>Reads the next packet into {@code packet} and keeps a reference to it in the packet buffer.<br>
     * To retrieve packets from the packet buffer normally call {@link #read_frame_buffered(AVPacket)}.</p>
     *
     * @param packet the packet to fill.
     * @return error code or 0.
     */
    public int peekFrame(AVPacket packet) {
        if (packetBuffer == null) {
            packetBuffer = new LinkedList<>();
        }
        int ret = read_frame(packet);
        // read_frame throws for negative codes other than EOF, so ret here is either EOF or
        // non-negative. Only the non-negative case queues a new packet referencing the same data,
        // and packet itself stays valid for the caller.
        if (ret != AVUtilLib.eofError) {
            packetBuffer.add(packet.ref(AVPacket.allocAndInit()));
        }
        return ret;
    }

    public void flush_context() {
        // Drops every queued packet's reference and empties the queue; the queue object is kept
        // for later peeks.
        if (packetBuffer != null) {
            for (AVPacket avPacket : packetBuffer) {
                avPacket.unref();
            }
            packetBuffer.clear();
        }
    }

    public int read_frame_buffered(AVPacket packet) {
        Preconditions.checkNotNull(packet, "av_read_frame called with null packet pointer");
        if (packetBuffer != null) {
            // FIFO order: after two peeks that read A then B, the next two calls return A and then
            // B, and a third call reads natively.
            AVPacket avPacket = packetBuffer.poll();
            if (avPacket != null) {
                // The buffered packet's data is referenced into the caller's packet first, so the
                // following unref leaves the caller as the only holder.
                avPacket.ref(packet);
                avPacket.unref(); // release the buffered packet including its data
                return 0;
            }
        }
        return read_frame(packet);
    }

    private int read_frame(AVPacket packet) {
        // Reads into a fresh temporary packet and then moves its data into packet by reference, so
        // packet is filled only after a read that did not throw. The finally drops the temporary's
        // reference on every path.
        AVPacket tempPacket = AVPacket.allocAndInit();
        int ret;
        try {
            ret = AVFormatLib.av_read_frame(ptr, tempPacket.ptr);
            // EOF is exempted from the error check and returned, so callers see the end of input
            // as a value.
            if (ret < 0 && ret != AVUtilLib.eofError) {
                FfmpegException.checkError(ret);
            }
            tempPacket.ref(packet);
        } finally {
            tempPacket.unref();
        }
        return ret;
    }

    public void seek_file(int stream_index, long min_ts, long ts, long max_ts, int flags) {
        // Seeks on stream_index toward ts inside the window from min_ts to max_ts; the status code
        // goes to checkError.
        FfmpegException.checkError(AVFormatLib.avformat_seek_file(ptr, stream_index, min_ts, ts, max_ts, flags));
    }
}
