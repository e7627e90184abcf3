/*
 * Declares native libavformat entry points and bridges Java NIO channels into custom IO contexts.
 * openInputWithChannel builds an IO context whose read, write and seek callbacks wrap the channel,
 * attaches it to a format context and opens input. allocChannelIoContext keeps the callback blocks
 * in a static map keyed by the IO context's native address, so freeChannelIoContext can release
 * them together with the context. The callback interfaces at the end define the signatures the
 * native IO layer calls back into.
 */
package de.lanteno.ffmpeg.jni.avformat;

import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.jni.avcodec.AVCodec;
import de.lanteno.ffmpeg.jni.avcodec.AVPacket;
import de.lanteno.ffmpeg.jni.avutil.AVDictionary;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.Block;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.Imports;
import de.lanteno.jni.Labeled;
import de.lanteno.jni.Marked;
import de.lanteno.jni.NativeLibrary2;
import de.lanteno.jni.NativeLoader;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.Tagged;

import java.nio.channels.Channel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NativeLibrary2(library = "libffmpeg")
@Imports(value = {"libavformat/avformat.h", "libavformat/avio.h"})
public class AVFormatLib extends NativeLoader {
    public static Logger logger = LoggerFactory.getLogger(AVFormatLib.class.getName());

    static {
        load(AVFormatLib.class);
    }

    // These fields come after the static block, so the library is already loaded when their native
    // getters run; they hold the special values that can appear in the whence argument of
    // SeekCallback.seek.
    public static final int seekSizeFlag = AVSEEK_SIZE();
    public static final int seekForceFlag = AVSEEK_FORCE();

    public static native void av_register_all();

    @Tagged
    private static native int AVSEEK_SIZE();
    @Tagged
    private static native int AVSEEK_FORCE();

    static native void av_format_set_video_codec(Pointer<AVFormatContext> formatContext, Pointer<AVCodec> codec);

    public static native Pointer<AVInputFormat> av_find_input_format(String shortName);

    // Kept private: callers go through openInputWithChannel, which supplies a prepared IO context
    // instead of a URL.
    private static native int avformat_open_input(PPointer<AVFormatContext> ctx, String url, Pointer<AVInputFormat> fmt, PPointer<AVDictionary> options);

    static native int avformat_find_stream_info(Pointer<AVFormatContext> ic, PPointer<AVDictionary> options);

    static native void avformat_close_input(PPointer<AVFormatContext> contextPPtr);

    static native Pointer<AVFormatContext> avformat_alloc_context();

    // A null block leaves that callback unset, so a channel lacking a capability gets no callback
    // for it.
    private static native Pointer<AVIOContext> avio_alloc_context_b(@Labeled("uint8_t*") Pointer<Byte> buffer, int bufferSize, int write_flag,
                                                       Block<ReadPacketCallback> readPacketCallback,
                                                       Block<WritePacketCallback> writePacketCallback,
                                                       Block<SeekCallback> seekCallback
    );

    // ctx must already point at an allocated context, whose pb is set to the channel IO context
    // before opening; the URL is empty because the data comes from pb. On a nonzero status the IO
    // context and its blocks are freed here, but the status is only returned, not checked.
    static int openInputWithChannel(Pointer<AVFormatContext> ctx, Channel channel, int bufferSize, Pointer<AVInputFormat> fmt,
                                                       PPointer<AVDictionary> options) {
        Pointer<AVIOContext> ioPointer = allocChannelIoContext(channel, bufferSize, 0);
        AVFormatContext c = ctx.get();
        c.pb(ioPointer);

        // avformat_open_input needs a pointer to the context pointer, so a cell holding ctx is
        // built for the call.
        PPointer<AVFormatContext> cPtr = PPointer.allocate(AVFormatContext.class)
                .alloc();
        cPtr.setPointer(ctx);
        int err = avformat_open_input(cPtr, "", fmt, options);
        if (err != 0) {
            freeChannelIoContext(ioPointer);
        }
        return err;
    }

    // Keeps each IO context's callback blocks reachable from Java, keyed by the context's native
    // address, from allocation until freeChannelIoContext releases them.
    private static Map<Long, List<Block>> blocksByContext = new HashMap<Long, List<Block>>();

    @SuppressWarnings("unchecked")
    static Pointer<AVIOContext> allocChannelIoContext(Channel channel, int bufferSize, int writeFlag) {
        // A null channel throws NullPointerException. A channel that is neither readable nor
        // writable, a negative bufferSize, or a writeFlag other than 0 or 1 throws
        // IllegalArgumentException.
        Preconditions.checkNotNull(channel, "channel must not be null");
        Preconditions.checkArgument(channel instanceof ReadableByteChannel || channel instanceof WritableByteChannel,
                "channel must implement one of ReadableByteChannel or WritableByteChannel");
        Preconditions.checkArgument(bufferSize >= 0, "buffer_size must be greater zero.");
        Preconditions.checkArgument(writeFlag == 0 || writeFlag == 1, "write_flag must either be 0 or 1");

        // The buffer is allocated with av_malloc, as the native IO context requires for a buffer
        // it may reallocate or free itself.
        BytePointer bufferPtr = AVUtilLib.av_malloc(bufferSize).asBytePointer();
        ChannelPacketReader reader = null;
        // A channel may implement several interfaces and gets one callback per capability; a
        // SeekableByteChannel, being readable and writable, gets reader, writer and seeker, while
        // a plain ReadableByteChannel gets only a reader.
        if (channel instanceof ReadableByteChannel) {
            reader = new ChannelPacketReader((ReadableByteChannel) channel);
        }
        ChannelPacketWriter writer = null;
        if (channel instanceof WritableByteChannel) {
            writer = new ChannelPacketWriter((WritableByteChannel) channel);
        }
        ChannelSeeker seeker = null;
        if (channel instanceof SeekableByteChannel) {
            seeker = new ChannelSeeker((SeekableByteChannel) channel);
        }

        // Callbacks are wrapped as heap blocks that native code can invoke; a missing capability
        // stays null.
        Block<ReadPacketCallback> readerBlock = (reader != null) ? Block.heapBlock(reader) : null;
        Block<WritePacketCallback> writerBlock = (writer != null) ? Block.heapBlock(writer) : null;
        Block<SeekCallback> seekerBlock = (seeker != null) ? Block.heapBlock(seeker) : null;

        Pointer<AVIOContext> pointer = avio_alloc_context_b(
                bufferPtr,
                bufferSize,
                writeFlag,
                readerBlock,
                writerBlock,
                seekerBlock
        );

        // Only non-null blocks are recorded, so given the checks above the list holds one to three
        // entries.
        List<Block> blocks = new ArrayList<Block>();
        if (readerBlock != null) blocks.add(readerBlock);
        if (writerBlock != null) blocks.add(writerBlock);
        if (seekerBlock != null) blocks.add(seekerBlock);
        // A later context at the same native address replaces the earlier entry.
        blocksByContext.put(pointer.getPeer(), blocks);

        return pointer;
    }

    @SuppressWarnings("unchecked")
    static void freeChannelIoContext(Pointer<AVIOContext> pointer) {
        // Blocks are released before the native context is freed; with no recorded entry only the
        // native free runs.
        List<Block> blocks = blocksByContext.get(pointer.getPeer());
        if (blocks != null) {
            for (Block block : blocks) {
                block.release();
            }
            blocksByContext.remove(pointer.getPeer());
        }
        avio_free_context0(pointer);
    }

    private static native void avio_free_context0(Pointer<AVIOContext> pointer);

    static native int avio_close(Pointer<AVIOContext> ioContextPtr);

    static native int av_read_frame(Pointer<AVFormatContext> ctx, Pointer<AVPacket> pkt);

    static native int avformat_seek_file(Pointer<AVFormatContext> s, int stream_index, long min_ts, long ts, long max_ts, int flags);

    static native int avformat_write_header(Pointer<AVFormatContext> ctx, PPointer<AVDictionary> options);

    static native int av_write_trailer(Pointer<AVFormatContext> ctx);

    static native int av_write_frame(Pointer<AVFormatContext> ctx, Pointer<AVPacket> pkt);

    static native int av_interleaved_write_frame(Pointer<AVFormatContext> ctx, Pointer<AVPacket> pkt);

    static native void av_dump_format(Pointer<AVFormatContext> ctx, int index, String url, int is_output);

    static native int avformat_alloc_output_context2(PPointer<AVFormatContext> ctx, Pointer<AVOutputFormat> oformat, String format_name, String filename);

    static native void avformat_free_context(Pointer<AVFormatContext> ctx);

    static native Pointer<AVStream> avformat_new_stream(Pointer<AVFormatContext> s, Pointer<AVCodec> c);

    // Returns the number of bytes placed into buffer, at most bufferSize, or a negative code.
    @Marked
    public interface ReadPacketCallback {
        int read_packet(@Labeled(value = "uint8_t*") Pointer<Byte> buffer, int bufferSize);
    }

    @Marked
    public interface WritePacketCallback {
        int write_packet(@Labeled(value = "uint8_t*") Pointer<Byte> buffer, int bufferSize);
    }

    // whence is a seek origin, possibly with the size or force flags above; the result is the new
    // position or, for a size query, the stream length.
    @Marked
    public interface SeekCallback {
        @Labeled(value = "int64_t")
        long seek(@Labeled(value = "int64_t") long offset, int whence);
    }
}
