/*
 * Wraps a native demuxer or muxer context. For output, alloc_output_context2 and new_stream build
 * the context, then write_header, the frame writers and write_trailer run in that order. For
 * input, alloc_context, open_input on a Java channel and find_stream_info prepare reading.
 * peekFrame reads ahead into a private packet queue that read_frame_buffered drains before reading
 * the stream again, and flush_context and close_input discard that queue. The write calls report
 * thread interruption as ClosedByInterruptException and other errors through FFmpegException.
 */
package de.lanteno.ffmpeg.jni.avformat;

import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.FFmpegException;
import de.lanteno.ffmpeg.jni.avcodec.AVCodec;
import de.lanteno.ffmpeg.jni.avcodec.AVPacket;
import de.lanteno.ffmpeg.jni.avutil.AVDictionary;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.Imports;
import de.lanteno.jni.Named2;
import de.lanteno.jni.NativeBinding;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.Struct;
import de.lanteno.jni.Tagged;

import java.nio.channels.Channel;
import java.nio.channels.ClosedByInterruptException;
import java.util.LinkedList;
import java.util.Queue;

@Imports(value = "libavformat/avformat.h")
public class AVFormatContext extends Struct<AVFormatContext> {
    /**
     * Size of the native struct, queried once when the class is initialized.
     */
    public static final long SIZEOF = SIZEOF();

    /**
     * queue of packets already fetched
     */
    private Queue<AVPacket> packetBuffer;

    protected AVFormatContext(long peer) {
        super(peer);
    }

    @NativeBinding
    private static native long SIZEOF();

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

    @Named2(value = "1024")
    public native String filename();
    public native void filename(@Named2(value = "1024") String filename);

    public native long start_time();
    public native void start_time(long start_time);
    public native long duration();
    public native void duration(long duration);
    public native int bit_rate();
    public native void bit_rate(int bit_rate);
    public native Pointer<AVDictionary> metadata();
    public native void metadata(Pointer<AVDictionary> metadata);

    @Tagged
    private static native int AVFMT_GLOBALHEADER();

    /**
     * Flag bit read from the native header at class initialization, for testing against
     * AVOutputFormat.flags.
     */
    public static final int AVFMT_GLOBALHEADER = AVFMT_GLOBALHEADER();

    public static AVFormatContext alloc_output_context2(AVOutputFormat oformat, String format_name, String filename) {
        // Out-parameter cell into which the native allocator writes the new context's address.
        PPointer<AVFormatContext> contextPointerPointer = PPointer
                .allocate(AVFormatContext.class)
                .alloc();
        int err = AVFormatLib.avformat_alloc_output_context2(
                contextPointerPointer,
                (oformat == null) ? null : oformat.ptr,
                format_name, filename);
        FFmpegException.checkError(err);
        // If no address was written back, null is returned instead of a wrapper.
        Pointer<AVFormatContext> c = contextPointerPointer.getPointer().asPointer(AVFormatContext.class);
        return (c == null) ? null : c.get();
    }

    public void video_codec(AVCodec codec) {
        // codec must not be null: its ptr is read directly, so a null argument throws
        // NullPointerException.
        AVFormatLib.av_format_set_video_codec(ptr, codec.ptr);
    }

    public AVStream new_stream(AVCodec codec) {
        // A null codec becomes a null native pointer instead of being dereferenced.
        Pointer<AVStream> pointer = AVFormatLib.avformat_new_stream(ptr, (codec == null) ? null : codec.ptr);
        return pointer.get();
    }

    public void free() {
        AVFormatLib.avformat_free_context(ptr);
    }

    public void write_trailer() {
        int err = AVFormatLib.av_write_trailer(ptr);
        FFmpegException.checkError(err);
    }

    public void interleaved_write_frame(AVPacket packet) {
        int err = AVFormatLib.av_interleaved_write_frame(ptr, (packet == null) ? null : packet.ptr);
        // Interruption is checked before the error code. An interrupted thread therefore gets
        // ClosedByInterruptException even if the write also failed. isInterrupted leaves the
        // interrupt flag set.
        if (Thread.currentThread().isInterrupted()) {
            // rethrow lets the checked exception escape a method with no throws clause; the throw
            // keyword only satisfies the compiler, since rethrow never returns normally.
            throw rethrow(new ClosedByInterruptException());
        }
        FFmpegException.checkError(err);
    }

    public void write_frame(AVPacket packet) {
        // Same interrupt handling as interleaved_write_frame, around the direct write that hands
        // the packet on without interleaving it with other streams.
        int err = AVFormatLib.av_write_frame(ptr, (packet == null) ? null : packet.ptr);
        if (Thread.currentThread().isInterrupted()) {
            throw rethrow(new ClosedByInterruptException());
        }
        FFmpegException.checkError(err);
    }

    public void dump_format(int index, String url, int is_output) {
        AVFormatLib.av_dump_format(ptr, index, url, is_output);
    }

    public void write_header(PPointer<AVDictionary> options) {
        // Runs after the streams are added and before any frame is written. Errors become
        // exceptions.
        int err = AVFormatLib.avformat_write_header(ptr, options);
        FFmpegException.checkError(err);
    }

    public static AVFormatContext alloc_context() {
        return AVFormatLib.avformat_alloc_context().get();
    }

    public void close_input() {
        // The order matters. Queued packets are freed first. Then pb's channel IO context and its
        // callback blocks are released. Finally the format context itself is closed through a
        // fresh pointer cell.
        flush_context();
        pb().get().free();
        AVFormatLib.avformat_close_input(PPointer.pointingTo(ptr).alloc());
    }

    public void open_input(Channel channel, int buffer_size, AVInputFormat iformat, PPointer<AVDictionary> options) {
        // The work happens in AVFormatLib, which attaches a callback IO context built around the
        // channel before the native open and frees it again if the open fails.
        int err = AVFormatLib.openInputWithChannel(
                ptr,
                channel,
                buffer_size,
                (iformat == null) ? null : iformat.ptr,
                options);
        FFmpegException.checkError(err);
    }

    public void find_stream_info(PPointer<AVDictionary> options) {
        int err = AVFormatLib.avformat_find_stream_info(ptr, options);
        FFmpegException.checkError(err);
    }

    /**
     * Reads the next packet into the caller's packet and queues a copy, so the same packet is
     * delivered again by read_frame_buffered. For example, after two peeks the queue holds two
     * copies; the next two buffered reads return them in order, and a third reads the stream.
     * Returns the native status, with end of file passed back unchanged.
     */
    public int peekFrame(AVPacket packet) {
        //Buffer packet
        if (packetBuffer == null) {
            packetBuffer = new LinkedList<AVPacket>();
        }

        //Keep a copy of the read packet so read_frame_buffered can return it later
        int err = AVFormatLib.av_read_frame(ptr, packet.ptr);
        if (err >= 0) {
            AVPacket bufferPacket = AVPacket.alloc().gc();
            // init prepares the fresh packet before the caller's packet contents are copied into
            // it.
            bufferPacket.init();
            packet.copy_packet(bufferPacket);
            packetBuffer.add(bufferPacket);
        } else if (err != AVUtilLib.errorEof) {
            FFmpegException.checkError(err);
        }

        return err;
    }

    /**
     * Frees every queued packet and empties the queue; does nothing if no packet was ever peeked,
     * since the queue is created lazily.
     */
    public void flush_context() {
        if (packetBuffer != null) {
            for (AVPacket p : packetBuffer) {
                p.free_packet();
            }
            packetBuffer.clear();
        }
    }

    /**
     * Queued packets come out in first-in first-out order; each is copied into the caller's packet
     * and then freed, so every peeked packet is delivered exactly once. With an empty or absent
     * queue it falls back to read_frame and returns that status.
     */
    public int read_frame_buffered(AVPacket packet) {
        Preconditions.checkNotNull(packet, "av_read_frame called with null packet pointer");

        //Fetch from buffer
        if (packetBuffer != null) {
            AVPacket p = packetBuffer.poll();
            if (p != null) {
                p.copy_packet(packet);
                p.free_packet();
                return 0;
            }
        }

        return read_frame(packet);
    }

    public int read_frame(AVPacket packet) {
        int err = AVFormatLib.av_read_frame(ptr, packet.ptr);
        // Only errors other than end of file throw; end of file comes back as a negative return
        // value the caller must test.
        if (err < 0 && err != AVUtilLib.errorEof) {
            FFmpegException.checkError(err);
        }

        return err;
    }

    public void seek_file(int stream_index, long min_ts, long ts, long max_ts, int flags) {
        // Seeking does not touch the packet queue: packets peeked before the seek are still
        // returned first by read_frame_buffered unless flush_context is called.
        int err = AVFormatLib.avformat_seek_file(ptr, stream_index, min_ts, ts, max_ts, flags);
        FFmpegException.checkError(err);
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original Throwable is thrown unchanged even when
        // checked; the declared return type lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
