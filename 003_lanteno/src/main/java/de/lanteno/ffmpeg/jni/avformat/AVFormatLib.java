/*
 * Native bindings for reading and writing containers, plus the glue that lets a Java NIO Channel
 * act as a format context's byte source or sink. createIoContext allocates a native buffer, builds
 * read, write and seek callbacks according to which channel interfaces the object implements, and
 * passes them to the native allocator. openInput installs that I/O context as pb on an existing
 * context and then opens it. The callbacks turn Java results into native conventions: byte counts,
 * the EOF code or the unknown-error code. Several constants are read from the native headers at
 * class load.
 */
package de.lanteno.ffmpeg.jni.avformat;

import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.jni.FFmpegLibrary;
import de.lanteno.ffmpeg.jni.avcodec.AVCodec;
import de.lanteno.ffmpeg.jni.avcodec.AVPacket;
import de.lanteno.ffmpeg.jni.avutil.AVDictionary;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.NativeBinding;
import de.lanteno.jni.NativeExport;
import de.lanteno.jni.NativeFunction;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.PlatformTargets;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.channels.WritableByteChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@PlatformTargets(
    value = {
        @PlatformTarget(name = "libavformat/avformat.h"),
        @PlatformTarget(name = "libavformat/avio.h")
    }
)
public class AVFormatLib extends FFmpegLibrary {

    // Shared by every callback created in createIoContext.
    public static Logger log = LoggerFactory.getLogger(AVFormatLib.class.getName());

    public static native BytePointer avformat_license();

    public static native BytePointer avformat_configuration();

    public static native Pointer<AVInputFormat> av_find_input_format(String format);

    // Private, so callers go through openInput, which supplies the I/O context and the double
    // pointer.
    private static native int avformat_open_input(PPointer<AVFormatContext> ic_ptr, String filename,
            Pointer<AVInputFormat> fmt, @Nullable PPointer<AVDictionary> options);

    static int openInput(Pointer<AVFormatContext> ic_ptr, Channel ch, int bufsize, Pointer<AVInputFormat> inputformat,
            @Nullable PPointer<AVDictionary> options) {
        // The context must already be allocated with a nonzero peer; openInput only fills it.
        Preconditions.checkArgument(ic_ptr != null && ic_ptr.getPeer() != 0);
        Pointer<AVIOContext> avioContext = createIoContext(ch, bufsize, 0);
        AVFormatContext formatContext = ic_ptr.get();
        // The I/O context is attached before opening, because the open is called with an empty
        // filename and relies on pb for its bytes.
        formatContext.pb(avioContext);
        PPointer<AVFormatContext> formatPPointer = PPointer.allocate(AVFormatContext.class);
        try {
            // The native open writes through a double pointer, so a fresh holder is pointed at the
            // existing context.
            formatPPointer.setPointer(ic_ptr);
            int ret = avformat_open_input(formatPPointer, "", inputformat, options);
            if (ret < 0) {
                // On failure the queued peeked packets are flushed and the I/O context is freed
                // here. open_input then records the failure so that safe_close_input does not free
                // anything a second time.
                formatContext.flush_context();
                AVIOContext.safeFree(avioContext);
            }
            return ret;
        } finally {
            STDLib.release(formatPPointer);
        }
    }

    static native int avformat_find_stream_info(Pointer<AVFormatContext> ic, PPointer<AVDictionary> options);

    static native void avformat_close_input(PPointer<AVFormatContext> ic_ptr);

    static native Pointer<AVFormatContext> avformat_alloc_context();

    @NativeExport
    private static native Pointer<AVIOContext> avio_alloc_context_cb(@NativeAlias(name = "uint8_t*") Pointer<Byte> buffer,
            int buffer_size, int write_flag, ReadPacketCallback read_packet, WritePacketCallback write_packet,
            SeekCallback seek);

    // The channel must be readable, writable or both, and write_flag must be 0 or 1. A capability
    // the channel lacks yields a null callback; for example, a read-only channel that is not
    // seekable gets only read_packet.
    static Pointer<AVIOContext> createIoContext(Channel ch, int bufsize, int write_flag) {
        Preconditions.checkNotNull(ch, "channel must not be null");
        Preconditions.checkArgument(ch instanceof ReadableByteChannel || ch instanceof WritableByteChannel,
                "channel must implement one of ReadableByteChannel or WritableByteChannel");
        Preconditions.checkArgument(bufsize >= 0, "buffer_size must be greater zero.");
        Preconditions.checkArgument(write_flag == 0 || write_flag == 1, "write_flag must either be 0 or 1");
        // bufsize bytes of native memory, handed to the native allocator together with the
        // callbacks.
        BytePointer buffer = AVUtilLib.av_malloc(bufsize).asBytePointer();

        final ReadPacketCallback read_packet;
        if (ch instanceof ReadableByteChannel chi) {
            read_packet = new ReadPacketCallback() {
                // Set once a read hits ClosedByInterruptException, so later failures on the closed
                // channel are logged at debug instead of error. It is volatile so the value is
                // visible across threads.
                volatile boolean closedByInterrupt;
                @Override
                public int read_packet(@NativeAlias(name = "uint8_t*") Pointer<Byte> buf, int buf_size) {
                    // Views the native buffer as a ByteBuffer of buf_size bytes, which the channel
                    // reads into.
                    ByteBuffer bb = buf.asByteBuffer(buf_size);
                    try {
                        if (log.isTraceEnabled()) {
                            // Position tracing is only possible for seekable channels, and only
                            // runs when trace logging is on.
                            if (chi instanceof SeekableByteChannel chis) {
                                log.trace("Reading packet, position {}, bufsize {}", chis.position(), buf_size);
                            }
                        }
                        int read = chi.read(bb);
                        // A channel result of -1 (end of stream) becomes the EOF code; 0 or a
                        // positive count is returned unchanged.
                        return read == -1 ? AVUtilLib.eofError : read;
                    } catch (ClosedByInterruptException e) {
                        log.debug("closed by interrupt {}", this);
                        closedByInterrupt = true;
                        return AVUtilLib.unknownError;
                    } catch (Exception e) {
                        if (!closedByInterrupt) {
                            log.error("read failed for " + this, e);
                        } else {
                            log.debug("read failed after closed by interrupt {}", this);
                        }
                        return AVUtilLib.unknownError;
                    }
                }
            };
        } else {
            read_packet = null;
        }

        final WritePacketCallback write_packet;
        if (ch instanceof WritableByteChannel chi) {
            write_packet = new WritePacketCallback() {
                @Override
                public int write_packet(@NativeAlias(name = "uint8_t*") Pointer<Byte> buf, int buf_size) {
                    ByteBuffer bb = buf.asByteBuffer(buf_size);
                    try {
                        // A single write call is made. A short write is logged and its count
                        // returned, not retried.
                        int written = chi.write(bb);
                        if (written != buf_size) {
                            log.warn(String.format("Wrote only %d instead of requested %d bytes", written, buf_size));
                        }
                        return written;
                    } catch (ClosedByInterruptException e) {
                        log.debug("closed by interrupt {}", this);
                        return AVUtilLib.unknownError;
                    } catch (IOException e) {
                        log.error("write failed", e);
                        return AVUtilLib.unknownError;
                    }
                }
            };
        } else {
            write_packet = null;
        }

        final SeekCallback seek;
        if (ch instanceof SeekableByteChannel chi) {
            seek = new SeekCallback() {
                @Override
                public @NativeAlias(name = "int64_t") long seek(@NativeAlias(name = "int64_t") long offset, int whence) {
                    log.trace("Seeking to {}, whence = {}", offset, whence);
                    try {
                        long newPosition = -1;
                        if (whence == STDLib.seekSet) {
                            newPosition = offset;
                        } else if (whence == STDLib.seekCur) {
                            newPosition = chi.position() + offset;
                        } else if (whence == STDLib.seekEnd) {
                            newPosition = chi.size() + offset;
                        } else if (whence == SEEK_SIZE) {
                            return chi.size();
                        } else if (whence == SEEK_FORCE) {
                            log.warn("ignoring AVSEEK_FORCE");
                            return -1L;
                        }
                        // A negative result, such as seekCur at 10 with offset -50 giving -40,
                        // rewinds to 0 and reports 0 instead of an error. An unrecognised whence
                        // leaves newPosition at -1 and ends up here too.
                        if (newPosition >= 0) {
                            chi.position(newPosition);
                        } else {
                            log.warn("Seek to negative position: " + newPosition + ", offset: " + offset +", whence: " + whence);
                            chi.position(0);
                            return 0;
                        }
                        return newPosition;
                    } catch (Exception e) {
                        // A closed-channel failure on an interrupted thread is returned without a
                        // warning; every failure returns the unknown-error code.
                        if (!(e instanceof ClosedChannelException && Thread.currentThread().isInterrupted())) {
                            log.warn("Seek failed: {}, offset: {}, whence: {}", e.getMessage(), offset, whence);
                        }
                        return AVUtilLib.unknownError;
                    }
                }
            };
        } else {
            seek = null;
        }
        // Any of the three callbacks may be null here.
        return avio_alloc_context_cb(buffer, bufsize, write_flag, read_packet, write_packet, seek);
    }

    @NativeFunction
    private static native int AVSEEK_SIZE();

    // Native whence value asking for the stream size, read once at class load for the seek
    // callback to compare against.
    static final int SEEK_SIZE = AVSEEK_SIZE();

    @NativeFunction
    private static native int AVSEEK_FORCE();

    // Native whence flag that the seek callback refuses.
    static final int SEEK_FORCE = AVSEEK_FORCE();

    @NativeExport
    static native void avio_free_context(Pointer<AVIOContext> s);

    // Fills pkt with the next packet; AVFormatContext.read_frame wraps this call with a temporary
    // packet.
    static native int av_read_frame(Pointer<AVFormatContext> s, Pointer<AVPacket> pkt);

    static native int avformat_index_get_entries_count(Pointer<AVStream> st);

    static native Pointer<AVIndexEntry> avformat_index_get_entry(Pointer<AVStream> st, int idx);

    static native int av_add_index_entry(Pointer<AVStream> st, long pos, long timestamp, int size, int distance,
            int flags);

    static native int avformat_seek_file(Pointer<AVFormatContext> s, int stream_index, long min_ts, long ts,
            long max_ts, int flags);

    static native int avformat_write_header(Pointer<AVFormatContext> s, PPointer<AVDictionary> options);

    static native int av_write_trailer(Pointer<AVFormatContext> ptr);

    static native int av_write_frame(Pointer<AVFormatContext> ptr, Pointer<AVPacket> pkt);

    static native int av_interleaved_write_frame(Pointer<AVFormatContext> ptr, Pointer<AVPacket> pkt);

    static native void av_dump_format(Pointer<AVFormatContext> ctx, int index, String url, int is_output);

    static native int avformat_alloc_output_context2(PPointer<AVFormatContext> ctx, Pointer<AVOutputFormat> oformat,
            String format_name, String filename);

    static native void avformat_free_context(Pointer<AVFormatContext> s);

    static native Pointer<AVStream> avformat_new_stream(Pointer<AVFormatContext> s, Pointer<AVCodec> c);

    @NativeFunction
    private static native String LIBAVFORMAT_IDENT();

    // Library identification string from the native header, read once at class load.
    public static final String version = LIBAVFORMAT_IDENT();

    @NativeBinding
    public interface ReadPacketCallback {

        /**
         * @param buf
         *            buffer which must be filled by the application with size <code>buf_size</code>.
         * @param buf_size
         *            maximum size of the buffer.
         * @return size of bytes read or either {@link AVUtilLib#eofError} or {@link AVUtilLib#unknownError} on read error.
         */
        int read_packet(@NativeAlias(name = "uint8_t*") Pointer<Byte> buf, int buf_size);
    }

    @NativeBinding
    public interface WritePacketCallback {

        /**
         * @param buf
         *            data to be written by the lib.
         * @param buf_size
         *            size of the buffer.
         * @return the number of bytes written or {@link AVUtilLib#unknownError} upon error.
         */
        int write_packet(@NativeAlias(name = "uint8_t*") Pointer<Byte> buf, int buf_size);
    }

    @NativeBinding
    public interface SeekCallback {

        /**
         * Either seeks to the given position or returns the size of the stream, depending on {@code whence}.
         * @param pos pos for the seek in bytes.
         * @param whence use {@link STDLib#seekSet} etc. from stdio.h, or <code>AVSEEK_SIZE</code>
         * @return the position after the seek, or the size if <code>AVSEEK_SIZE</code> was given;
         * a negative value on error.
         */
        @NativeAlias(name = "int64_t") long seek(@NativeAlias(name = "int64_t") long pos, int whence);
    }

    public static final int ENABLED_FLAG = 0x0001;
    public static final int ACTIVE_FLAG = 0x0001;

    public static final int DEFAULT_BUFFER_SIZE = 1024;
}
