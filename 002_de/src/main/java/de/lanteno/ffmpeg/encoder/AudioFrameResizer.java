/*
 * Regroups incoming audio into output frames of a set sample count. Raw bytes are buffered in
 * native FIFOs, one per channel for planar formats and one in total for interleaved formats.
 * configure derives the output track and the byte target. apply then writes each input frame into
 * the FIFOs and emits a frame whenever a full target is buffered; if the input's first plane
 * already has exactly the target size and nothing is queued, it passes through as is. A
 * multi-entry size list is used in turn, frame by frame, and output timestamps count forward from
 * the start time by each emitted size. On end of stream the remainder is drained as a shorter
 * final frame.
 */
package de.lanteno.ffmpeg.encoder;

import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.jni.avutil.AVFifoBuffer;
import de.lanteno.ffmpeg.jni.avutil.AVSampleFormat;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.MediaBufferBuilder;
import de.lanteno.media.codec.MediaType;
import de.lanteno.media.codec.SampleFormat;
import de.lanteno.media.av.audiomapping.BaseFilter;
import de.lanteno.media.av.audiomapping.FilterAction;
import de.lanteno.media.av.audiomapping.FilterResult;
import de.lanteno.media.av.audiomapping.ProtocolType;
import de.lanteno.media.av.info.AudioTrack;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.g.builder.AudioStreamBuilder;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.common.Timestamp2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.attribute.Attribute2;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single-threaded only.
 *
 * The audio frame resizer keeps producing audio frames until they reach a
 * certain size. There need to be enough samples in the pipeline to trigger this.
 */
public class AudioFrameResizer extends BaseFilter {

    /**
     * Each array lists output frame sizes in samples. A single-entry array gives a fixed size;
     * longer arrays are used in turn and wrap around.
     */
    public final static Integer[] AAC_FRAME_SIZES = new Integer[] {1024};
    public final static Integer[] MP3_FRAME_SIZES = new Integer[] {1152};

    public final static Integer[] FRAME_SIZES_1920 = new Integer[] {1920};
    public final static Integer[] FRAME_SIZES_960 = new Integer[] {960};
    /**
     * The five entries add up to 1602 * 3 + 1601 * 2 = 8008 samples, after which the cycle
     * repeats.
     */
    public final static Integer[] NTSC_FRAME_SIZES = new Integer[] {1602, 1601, 1602, 1601, 1602};
    /**
     * The five entries add up to 801 * 4 + 800 = 4004 samples, half of the sequence above.
     */
    public final static Integer[] NTSC_FRAME_SIZES_60 = new Integer[] {801, 801, 800, 801, 801};
    public final static Integer[] FRAME_SIZES_2002 = new Integer[] {2002};

    private final Attribute2<Integer[]> frameSize;
    private final Attribute2<Integer> bufferSize;

    private List<AVFifoBuffer>    fifos                   = new ArrayList<>();
    private Logger logger                  = LoggerFactory.getLogger(getClass());
    private AudioTrack            stream;
    private Timestamp2            nextTimestamp           = null;
    /**
     * Holds a byte count per FIFO for the current frame size, not a sample count, because it is
     * compared against fifo.size().
     */
    private int requiredSamples   = 0;
    /**
     * Position in the frameSize array for the frame being built; it moves on only after a frame is
     * emitted or passed through.
     */
    private int            frameSizeIndex          = 0;

    public AudioFrameResizer() {
        frameSize = AttributeFactory.create(
                "frameSize", null, false, Integer[].class, this);
        bufferSize = AttributeFactory.create(
                "bufferSize", null, false, Integer.class, this);
    }



    @Override
    public FilterResult configure(MediaTrack s) {
        Preconditions.checkArgument(s instanceof AudioTrack, "Unsupported stream type: " + s.getClass());
        Preconditions.checkState(this.stream == null, "Unable to handle " + s + ", already configured for stream " + this.stream);
        Integer[] frameSize = getFrameSize().getValue();
        AudioTrack stream = (AudioTrack)s;
        // Example: a single size of 1024 on a track that already reports 1024 gives IGNORE, as do
        // 0 and no value at all. Multi-entry lists are always applied.
        if (frameSize == null || (frameSize.length == 1 && (frameSize[frameSizeIndex] == 0 || frameSize[frameSizeIndex] == stream.getFrameSize()))) {
            return FilterResult.forAction(FilterAction.IGNORE);
        }

        AudioStreamBuilder builder = new AudioStreamBuilder();
        builder.from(stream);
        // A cycling list has no single frame size, so the output track reports 0.
        builder.frameSize(frameSize.length == 1 ? frameSize[frameSizeIndex] : 0);

        stream = builder.build();
        this.stream   = stream;
        // This may be null; apply then seeds it from the first input frame's pts.
        nextTimestamp = s.getStartTime();

        // Example: 1024 samples of interleaved 16-bit stereo gives 2 * 1024 * 16 / 8 = 4096 bytes.
        requiredSamples = bytesForSamples(frameSize[frameSizeIndex], stream);
        // The default capacity is twice the target plus one byte, e.g. 8193 for 4096; apply grows
        // a FIFO later if a plane does not fit.
        int size = (this.bufferSize.getValue() == null) ? bufferSizeFor(requiredSamples) : this.bufferSize.getValue();

        int count = planeCount();

        for (int i = 0; i < count; i++) {
            AVFifoBuffer fifo = AVFifoBuffer.alloc(size);
            if (fifo == null) {
                throw new NullPointerException("Unable to allocate FIFO of size " + size);
            }
            fifos.add(fifo);
        }

        return FilterResult.of(stream, FilterAction.APPLY, ProtocolType.INSERT);
    }

    /**
     * Bytes one FIFO holds for nSamples: planar formats count one channel per plane, and
     * interleaved formats count all channels in the single plane.
     */
    private int bytesForSamples(int nSamples, AudioTrack stream) {
        SampleFormat layout = stream.getSampleFormat();
        return (layout.isPlanar()? 1 : stream.getChannelLayout().getChannelCount()) *
                nSamples *
                layout.getBitWidth() / 8;
    }

    private int planeCount() {
        return stream.getSampleFormat().isPlanar() ?
                stream.getChannelLayout().getChannelCount() :
                1;
    }


    private int bufferSizeFor(int requiredSamples) {
        return requiredSamples * 2 + 1;
    }

    @Override
    public MediaBuffer apply(MediaBuffer frame) {
        // Before configure, or after configure returned IGNORE, frames pass through with an extra
        // reference.
        if (stream == null) {
            if (frame != null) {
                frame.retain();
            }
            return frame;
        }

        // End of stream becomes a drain call. A null frame that is not end of stream produces
        // output only when a full frame is already queued.
        if (FlowControl.isEos(frame)) {
            frame = null;
        } else if (!hasEnoughData() && frame == null) {
            return null;
        }

        if (frame != null) {
            // This is set after flush, or when the track had no start time.
            if (nextTimestamp == null) {
                nextTimestamp = frame.getPts().convert(stream.getMetadata());
            }
            int available = -1;

            int count = planeCount();
            for (int i = 0; i < count; ++i) {
                AVFifoBuffer fifo = fifos.get(i);
                available = fifo.size();
                int size = frame.getBuffer(i).limit();

                // Fast path: the input already has the target size and nothing is queued, so it is
                // returned as is. Only the timestamp and size index move, so later resized frames
                // stay in step.
                if (size == requiredSamples && available == 0) {
                    advanceTimestamp();
                    requiredSamples = bytesForSamples(frameSize.getValue()[nextFrameSizeIndex()], stream);
                    return frame.retain();
                }

                if (fifo.space() < size) {
                    fifo.grow(size);
                }
                fifo.generic_write(Pointer.fromByteBuffer(frame.getBuffer(i)), size, null);
            }

            available = fifos.get(0).size();
            // Only the first FIFO is checked, since every plane receives the same byte count.
            if (available < requiredSamples)
            {
                logger.trace("need more input. need {}, but have {}", requiredSamples, available);
                return null;
            }
        }

        int available = -1;

        PPointer planes = PPointer.allocate(planeCount(), Byte.class).collect();

        // Allocates native sample planes for the current frame size. They are freed by the release
        // hook, or on the empty-drain path below.
        AVUtilLib.av_samples_alloc(planes, null, stream.getChannelLayout().getChannelCount(), frameSize.getValue()[frameSizeIndex], AVSampleFormat.fromSampleFormat(stream.getSampleFormat()), 0);

        int readSize = requiredSamples;

        available = fifos.get(0).size();
        // With input present this cannot hold after the check above, so a short read happens only
        // while draining. Example: 1000 queued bytes against a 4096 target gives a final 1000-byte
        // frame.
        if (available < requiredSamples) {
            if (available == 0) {
                logger.trace("fifo is empty... finishing");
                AVUtilLib.av_freep(planes);
                return null;
            }

            readSize = available;
        }


        int channel = 0;
        ByteBuffer[] buffers = new ByteBuffer[planeCount()];
        for (PPointer plane : (Iterable<PPointer>) planes.asIterable(planeCount())) {
            Pointer planePointer = plane.getPointer();

            AVFifoBuffer fifo = fifos.get(channel);
            fifo.generic_read(planePointer, readSize, null);

            buffers[channel] = planePointer.asByteBuffer(readSize);
            channel++;
        }

        // Reuses the input frame's fields when there is one; a drained frame starts from an empty
        // builder.
        MediaBufferBuilder builder = frame == null ? new MediaBufferBuilder() : MediaBufferBuilder.from(frame);
        // Takes the timestamp before it advances, so the frame carries its own start time.
        builder.pts(advanceTimestamp());
        builder.mediaType(MediaType.AUDIO);
        builder.with(MediaTrack.class, stream);
        builder.bufferArray(buffers);
        builder.onRelease(() -> {AVUtilLib.av_freep(planes);});
        MediaBuffer ret = builder.build();

        // This must follow advanceTimestamp, which steps by the size at the old index.
        requiredSamples = bytesForSamples(frameSize.getValue()[nextFrameSizeIndex()], stream);
        return ret;
    }

    private Timestamp2 advanceTimestamp() {
        Timestamp2 current = nextTimestamp;
        // Example: pts 0 with size 1602 returns 0 and leaves 1602 for the next frame.
        nextTimestamp = nextTimestamp .add(frameSize.getValue()[frameSizeIndex]);
        return current;
    }

    private int nextFrameSizeIndex() {
        // Example with five entries: index 4 becomes 0.
        frameSizeIndex = ++frameSizeIndex % frameSize.getValue().length;
        return frameSizeIndex;
    }

    boolean hasEnoughData() {
        // No FIFOs exist before configure or after close.
        if (fifos.isEmpty()) {
            return false;
        }

        int available = fifos.get(0).size();
        return available >= requiredSamples;
    }

    public Attribute2<Integer[]> getFrameSize() {
        return frameSize;
    }

    public Attribute2<Integer> getBufferSize() {
        return bufferSize;
    }

    @Override
    public void flush() {
        // Clearing the timestamp lets the next input re-seed it; the size index and byte target
        // are kept.
        nextTimestamp = null;
        for (AVFifoBuffer fifoBuffer : fifos) {
            fifoBuffer.reset();
        }
        super.flush();
    }

    @Override
    public void close() {
        for (AVFifoBuffer fifoBuffer : fifos) {
            fifoBuffer.free();
        }
        // Clearing the list makes hasEnoughData return false afterwards.
        fifos.clear();
        super.close();
    }
}
