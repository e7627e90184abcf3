/*
 * Reads frames from an ARRIRAW MXF channel as a pipeline source with one video track. The
 * constructor opens the MXF file through ChannelReader callbacks over a seekable channel. It then
 * reads the clip header and duration and builds the ArriRawVideoStream that describes the output.
 * prepare registers the track if the stream filter accepts it. produce then returns one frame
 * buffer per call in order, applies any pending seek first, and ends with an end-of-stream marker.
 * dispose releases the MXF file, the channel and the header.
 */
package de.lanteno.arriraw.decoder;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

import de.lanteno.arriraw.ArriMXF;
import de.lanteno.arriraw.header.ArriFileHeaderV3;
import de.lanteno.content.InputSource2;
import de.lanteno.content.ResourceException;
import de.lanteno.jni.BytePointer;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.pipeline.Pipeline;
import de.lanteno.media.av.pipeline.PipelineElement;
import de.lanteno.media.av.pipeline.StreamConfigurator;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.stream.MediaFile;
import de.lanteno.media.av.stream.Source;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.builder.PacketBuilder;
import de.lanteno.media.av.time.RationalTime;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArriRawFrameSource extends PipelineElement implements Pipeline {
    private static final Logger LOG = LoggerFactory.getLogger(ArriRawFrameSource.class);

    SeekableByteChannel channel;
    ArriMXF.arrimxf_file_t file;
    ArriFileHeaderV3 header;

    private final ArriRawVideoStream index;
    private final long frameCount;
    private long nextFrame = 0;
    private volatile long pendingSeek = -1;
    private VideoTrack stream;

    private ArriRawFrameSource(InputSource2 source) throws IOException {
        Preconditions.checkNotNull(source);
        ReadableByteChannel in = source.openChannel();
        // The channel must be seekable because ChannelReader repositions it on each read callback;
        // a non-seekable source fails here with IllegalArgumentException.
        Preconditions.checkArgument(in instanceof SeekableByteChannel, "Input source is not seekable: %s", source);
        this.channel = (SeekableByteChannel) in;
        ChannelReader channelReader = new ChannelReader(channel);
        this.file = ArriMXF.openFile(channelReader, channelReader);

        this.header = ArriMXF.getClipHeader(file);

        this.frameCount = ArriMXF.getDuration(file);

        // Frames are indexed from 0 to frameCount - 1 inclusive, and the channel size serves as
        // the total byte count for the bit rate.
        index = new ArriRawVideoStream(header, 0, frameCount - 1, this.channel.size());
    }

    /**
     * Determines whether a source can potentially be decoded by the ArriRawFrameSource.
     * @param source The source to check.
     * @return <code>true</code> iff it can be decoded by the ArriRawFrameSource
     */
    @SneakyThrows
    public static boolean canDecode(InputSource2 source) {
        if (source == null) return false;
        ArriMXF.arrimxf_file_t file = null;
        IntPointer status = IntPointer.allocate();
        // Logging is turned off only for this probe and is turned back on in the finally block,
        // which also runs on the early false return.
        ArriMXF.setLoggingEnabled(false);
        try (ReadableByteChannel in = source.openChannel()) {
            if (!(in instanceof SeekableByteChannel channel)) {
                return false;
            }
            ChannelReader channelReader = new ChannelReader(channel);
            file = ArriMXF.openFileWithStatus(channelReader, channelReader, status);
            // A status of 0 from the native open means the data was recognized; any other status
            // makes the method report false instead of throwing.
            return status.getInt() == 0;
        } finally {
            STDLib.release(status);
            // The probe file is closed here, so canDecode leaves nothing open.
            if (file != null && file.getPeer() != 0) ArriMXF.closeFile(file);
            ArriMXF.setLoggingEnabled(true);
        }
    }

    @Override
    protected void prepare() {
        StreamConfigurator sc = getStreamView();

        stream = index.getVideoTrack();

        // The stream field is set even when the filter rejects the track, so isStreamActive still
        // compares against it.
        if (((Predicate) getStreamFilter().getValue()).apply(stream)) {
            sc.addStream(stream);
        }
    }

    public static ArriRawFrameSource open(InputSource2 input) {
        // An IOException from opening the channel is rethrown unchecked as ResourceException.
        try {
            return new ArriRawFrameSource(input);
        } catch (IOException e) {
            throw new ResourceException(e);
        }
    }

    @Override
    public MediaFile getOutputConfig() {
        return index;
    }

    @Override
    public void setPendingSeek(RationalTime pos) {
        Preconditions.checkNotNull(pos);
        // The seek is stored in ticks of the track's time base. produce uses that tick count
        // directly as the frame index, the same way it builds pts from nextFrame. Because the
        // field is volatile, the next produce call sees a seek set from another thread.
        pendingSeek = pos.convertTo(index.getVideoTrack().getTimeBase()).ticks;
    }

    @Override
    public void addStream(Track stream) {
    }

    @Override
    public void removeStream(Track si) {
        super.removeStream(si);
    }

    @Override
    public boolean isStreamActive(Track ti) {
        return ti != null && ti.equals(this.stream);
    }

    @Override
    protected synchronized MediaBuffer produce() {

        // The value -1 means no seek is pending. A pending seek is consumed once and then cleared.
        if (pendingSeek != -1) {
            nextFrame = pendingSeek;
            pendingSeek = -1;
        }

        Track stream = getLocalState().setStreams(getOutputStreams()).nextStream();

        MediaType mediaType = stream.getMediaType();

        if (MediaType.VIDEO == mediaType) {
            // A seek past the last frame also ends here and yields end of stream.
            if (nextFrame >= frameCount) {
                return FlowControl.createEos(this.stream);
            }

            RationalTime pts = RationalTime.of(nextFrame, this.stream.getTimeBase());
            // Each buffer lasts exactly one frame at the track's frame rate.
            RationalTime duration = RationalTime.ofFrameRate(1, this.stream.getFrameRate());

            MediaBufferBuilder bufferBuilder = new MediaBufferBuilder();
            bufferBuilder.setMetadata(Track.class, this.stream);
            bufferBuilder.setPts(pts);
            bufferBuilder.setDuration(duration);

            // The frame buffer is native memory; the lambda given to setFlags frees it through
            // STDLib.freeByteBuffer.
            ByteBuffer buffer = ArriMXF.createFrameBuffer(file, header, nextFrame);
            bufferBuilder.setBuffers(buffer);
            bufferBuilder.setFlags(() -> STDLib.freeByteBuffer(buffer));

            PacketBuilder info = new PacketBuilder();
            info.setPts(pts);
            info.setDts(pts);
            info.setDuration(duration);
            // Every frame is marked as a key frame with dts equal to pts, and an offset of -1
            // gives no byte position.
            info.setKeyFrame(true);
            info.setOffset(-1);
            bufferBuilder.setMetadata(Source.class, info.build());

            // nextFrame advances only after the buffer is built, so an exception from
            // createFrameBuffer leaves it on the same frame.
            nextFrame++;

            return bufferBuilder.create();
        } else {
            throw new IllegalStateException("Unsupported stream: " + stream);
        }
    }

    @Override
    public synchronized void reset() {
        // Rewinds so the next produce call starts again at frame 0.
        nextFrame = 0;
        super.reset();
    }

    @Override
    public synchronized void dispose() {
        // The MXF file is closed before the channel that its ChannelReader reads from. A channel
        // close failure is only logged, so the header is still freed.
        if (file != null && file.getPeer() != 0) ArriMXF.closeFile(file);
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                LOG.warn("Failed to close channel", e);
            }
        }
        STDLib.freeStruct(header);
    }

    /**
     * Connects the MXF library's read and attribute callbacks to the channel; getAttributes
     * reports the channel size.
     */
    private static class ChannelReader implements ArriMXF.AttribCallback, ArriMXF.ReadCallback {

        private final SeekableByteChannel channel;

        private ChannelReader(SeekableByteChannel channel) {
            this.channel = channel;
        }

        @Override
        public long read(BytePointer pointer, long numberOfBytesToRead, long cursorPosition, long readSize, ArriMXF.FileOffsetMode fileOffsetMode) throws IOException {
            // The target is a view that starts numberOfBytesToRead bytes into pointer and spans
            // readSize - numberOfBytesToRead bytes; for example, readSize 4096 and
            // numberOfBytesToRead 96 give 4000 bytes starting at offset 96.
            ByteBuffer buffer = pointer.atIndex(numberOfBytesToRead).asByteBuffer(readSize - numberOfBytesToRead);
            // In end mode the position is channel.size() - 1 plus cursorPosition; in the other
            // modes cursorPosition is used as an absolute offset.
            if (fileOffsetMode == ArriMXF.FileOffsetMode.arrimxf_fileoffset_end) {
                channel.position(channel.size() - 1 + cursorPosition);
            } else {
                channel.position(cursorPosition);
            }
            int totalReadBytes = 0;
            int readBytes;
            // Keeps reading until the buffer is full or end of stream. It returns -1 only when
            // nothing was read, otherwise the partial count.
            while (buffer.hasRemaining()) {
                readBytes = channel.read(buffer);
                if (readBytes == -1) return totalReadBytes == 0 ? -1 : totalReadBytes;
                totalReadBytes += readBytes;
            }
            return totalReadBytes;
        }

        @Override
        public long getAttributes() throws IOException {
            return channel.size();
        }
    }
}
