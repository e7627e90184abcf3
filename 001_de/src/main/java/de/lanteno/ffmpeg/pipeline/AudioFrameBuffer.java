/*
 * Rebuffers audio so each output buffer holds a fixed number of samples, or follows a repeating
 * list of sizes. configure derives the output stream and allocates one native FIFO per plane.
 * process then writes each input's planes into those FIFOs and reads out one frame at a time,
 * stamping consecutive timestamps. frameIndex, bytesPerFrame and timestamp are shared by both
 * methods and move together after each emitted frame. An end-of-stream input switches process to
 * draining, which emits what is left, the last frame possibly short, and then returns null.
 */
package de.lanteno.ffmpeg.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.ffmpeg.jni.avutil.AVFifoBuffer;
import de.lanteno.ffmpeg.jni.avutil.AVSampleFormat;
import de.lanteno.ffmpeg.jni.avutil.AVUtilLib;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.MetadataMode;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.container.impl.AudioStreamBuilder;
import de.lanteno.media.av.filter.BaseFilter;
import de.lanteno.media.av.filter.FrameFilter;
import de.lanteno.media.av.filter.StageResult;
import de.lanteno.media.av.pipeline.flowcontrol.FlowControl;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.time.TimeValue;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioFrameBuffer extends BaseFilter {

    public static final Integer[] FRAME_SIZE_1024 = new Integer[]{1024};
    public static final Integer[] FRAME_SIZE_1152 = new Integer[]{1152};
    public static final Integer[] FRAME_SIZE_1920 = new Integer[]{1920};
    public static final Integer[] FRAME_SIZE_960 = new Integer[]{960};
    /**
     * Multi-entry patterns are used in order and then wrap. NTSC_FRAME_SIZES sums to 8008 samples
     * over five frames, and NTSC_FRAME_SIZES_29_97 sums to 4004.
     */
    public static final Integer[] NTSC_FRAME_SIZES = new Integer[]{1602, 1601, 1602, 1601, 1602};
    public static final Integer[] NTSC_FRAME_SIZES_29_97 = new Integer[]{801, 801, 800, 801, 801};
    public static final Integer[] FRAME_SIZE_2002 = new Integer[]{2002};

    /**
     * Sample counts per output frame, stepped through by advanceFrameIndex; null leaves the stage
     * unapplied.
     */
    private final Attribute2<Integer[]> frameSizes;
    /**
     * Optional FIFO capacity in bytes; when null, configure uses nextFifoSize of the first frame's
     * byte count.
     */
    private final Attribute2<Integer> bufferSize;
    /**
     * One FIFO per plane: a single entry for interleaved formats and one per channel for planar
     * ones. Index 0 is used to measure the fill level.
     */
    private List<AVFifoBuffer> fifos = new ArrayList<>();
    private Logger logger = LoggerFactory.getLogger(getClass());
    private AudioStream outputFormat;
    /**
     * Pts of the next emitted frame; null until configure or the first input sets it, and cleared
     * again by reset.
     */
    private TimeValue timestamp = null;
    /**
     * Byte size per plane of the frame about to be emitted, recomputed whenever frameIndex moves.
     */
    private int bytesPerFrame = 0;
    private int frameIndex = 0;

    public AudioFrameBuffer() {
        frameSizes = AttributeFactory.create("frameSize", null, false, Integer[].class, this);
        bufferSize = AttributeFactory.create("bufferSize", null, false, Integer.class, this);
    }

    @Override
    public StageResult configure(Stream2 stream) {
        // Rejects non-audio streams with IllegalArgumentException and a second configure with
        // IllegalStateException, since the formats and FIFOs are set up only once.
        Preconditions.checkArgument(stream instanceof AudioStream,
                "Unsupported stream type: " + stream.getClass());
        Preconditions.checkState(this.outputFormat == null,
                "Unable to handle " + stream + ", already configured for stream " + this.outputFormat);

        final Integer[] sizes = getFrameSizes().getValue();
        AudioStream aStream = ((AudioStream) stream);

        // The stage is skipped when no sizes are set, or when the single size is 0 or equal to the
        // frames per packet. A cycling pattern always applies.
        if (sizes == null || (sizes.length == 1 && (sizes[frameIndex] == 0 || sizes[frameIndex] == aStream.getNumFramesPerPacket()))) {
            return StageResult.of(FrameFilter.Action.IGNORE);
        } else {
            AudioStreamBuilder b = new AudioStreamBuilder();
            b.fromAudioStream(aStream);
            // A cycling pattern has no single packet size, so the output stream reports 0 frames
            // per packet.
            b.setNumFramesPerPacket(sizes.length == 1 ? sizes[frameIndex] : 0);
            AudioStream os = b.buildAudioStream();

            this.outputFormat = os;
            this.timestamp = stream.getDuration();
            this.bytesPerFrame = bytesForSamples(sizes[frameIndex], os);
            // Example: 1024 samples of interleaved stereo 16-bit audio give 4096 bytes per frame,
            // so the default FIFO holds 8193 bytes.
            int size = this.bufferSize.getValue() == null ? nextFifoSize(bytesPerFrame) : this.bufferSize.getValue();
            for (int i = 0, count = planeCount(); i < count; i++) {
                AVFifoBuffer avFifoBuffer = AVFifoBuffer.alloc(size);
                if (avFifoBuffer == null) {
                    throw new NullPointerException("Unable to allocate FIFO of size " + size);
                }
                this.fifos.add(avFifoBuffer);
            }

            return StageResult.of(os, FrameFilter.Action.APPLY, FrameFilter.Delivery.INSERT);
        }
    }

    /**
     * Bytes in one plane for a sample count: planar formats count one channel per plane,
     * interleaved formats count all channels. Example: 1152 planar 32-bit samples give 1152*1*32/8
     * = 4608 bytes.
     */
    private int bytesForSamples(int samples, AudioStream outputFormat) {
        SampleFormat sampleFormat = outputFormat.getSampleFormat();
        int channelCount = sampleFormat.isPlanar() ? 1 : outputFormat.getChannelLayout().getChannelCount();
        int bitWidth = sampleFormat.getBitWidth();

        return samples * channelCount * bitWidth / 8;
    }

    private int planeCount() {
        return this.outputFormat.getSampleFormat().isPlanar() ?
                this.outputFormat.getChannelLayout().getChannelCount() :
                1;
    }

    /**
     * Default capacity is twice a frame plus one byte; process grows a FIFO whenever an input
     * plane does not fit.
     */
    private int nextFifoSize(int current) {
        return 2 * current + 1;
    }

    @Override
    public MediaBuffer process(MediaBuffer input) {
        // When the stage is unconfigured or was set to IGNORE, the input is retained and handed on
        // unchanged.
        if (outputFormat == null) {
            if (input != null) {
                input.retain();
            }
            return input;
        }

        // End of stream drops the input and falls through to draining. Otherwise, a null input
        // with less than a frame buffered yields nothing.
        if (FlowControl.isEos(input)) {
            input = null;
        } else if (!hasEnoughBuffered()) {
            if (input == null) {
                return null;
            }
        }

        if (input != null) {
            // With no timestamp set, the first input's pts, converted to the output time base,
            // starts the sequence.
            if (timestamp == null) {
                timestamp = input.getPts().convertTo(outputFormat.getTimeBase());
            }

            for (int i = 0, n = planeCount(); i < n; i++) {
                AVFifoBuffer fifo = fifos.get(i);
                int occ = fifo.size();
                int bufferSize = input.getBuffer(i).limit();
                // Fast path: an input that is already exactly one frame long, with nothing queued,
                // is forwarded as a new buffer with the next pts. Plane 0 is checked first, so a
                // match returns before any FIFO is written.
                if (bufferSize == this.bytesPerFrame && occ == 0) {
                    this.bytesPerFrame = bytesForSamples(this.frameSizes.getValue()[advanceFrameIndex()], this.outputFormat);

                    MediaBufferBuilder builder = MediaBufferBuilder.from(input, MetadataMode.PROPAGATE);
                    builder.setMetadata(Stream2.class, this.outputFormat);
                    builder.setPts(nextTimestamp());

                    return builder.create();
                }

                // Grows the FIFO so the whole input plane fits, whatever capacity was configured.
                if (fifo.space() < bufferSize) {
                    fifo.grow(bufferSize);
                }

                fifo.generic_write(Pointer.fromByteBuffer(input.getBuffer(i)), bufferSize, null);
            }

            // Plane 0's fill stands for all planes, because every plane receives the same byte
            // count.
            int fullness = fifos.get(0).size();
            if (fullness < this.bytesPerFrame) {
                logger.trace("need more input. need {}, but have {}", this.bytesPerFrame, fullness);
                return null;
            }
        }

        // Allocates native sample memory sized for the current frame, with one pointer per plane.
        PPointer buffers = PPointer.allocate(planeCount(), Byte.class);
        AVUtilLib.av_samples_alloc(buffers,
                null,
                this.outputFormat.getChannelLayout().getChannelCount(),
                this.frameSizes.getValue()[this.frameIndex],
                AVSampleFormat.fromSampleFormat(this.outputFormat.getSampleFormat()),
                0);

        int bytesForBuffer = this.bytesPerFrame;
        int fullness = fifos.get(0).size();

        // Less than a frame can be buffered here only while draining. The remainder then goes out
        // as a short frame; if nothing is left, the native memory is freed and null ends the
        // output.
        if (fullness < this.bytesPerFrame) {
            if (fullness == 0) {
                logger.trace("fifo is empty... finishing");
                AVUtilLib.av_free(buffers.getPointer());
                STDLib.release(buffers);
                return null;
            }

            bytesForBuffer = fullness;
        }

        ByteBuffer[] byteBuffers = new ByteBuffer[planeCount()];
        for (int i = 0, n = planeCount(); i < n; i++) {
            Pointer buffer = buffers.getPointerAt(i);
            fifos.get(i).generic_read(buffer, bytesForBuffer, null);
            byteBuffers[i] = buffer.asByteBuffer(bytesForBuffer);
        }

        // While draining there is no input to copy metadata from, so a fresh builder is used.
        MediaBufferBuilder mb = input == null ? new MediaBufferBuilder() : MediaBufferBuilder.fromPropagated(input);
        // The pts is taken before the frame index moves, so the timestamp advances by the size of
        // the frame being emitted.
        mb.setPts(nextTimestamp());
        mb.setDuration(TimeValue.of(this.frameSizes.getValue()[this.frameIndex], this.outputFormat.getTimeBase()));
        mb.setMediaType(MediaType.AUDIO);
        mb.setMetadata(Stream2.class, this.outputFormat);
        mb.setBuffers(byteBuffers);
        // Hands the freeing of the native sample memory, which byteBuffers wrap, to the output
        // buffer through this callback.
        mb.setFlags(() -> {
            AVUtilLib.av_free(buffers.getPointer());
            STDLib.release(buffers);
        });

        MediaBuffer result = mb.create();

        // Steps to the next size in the pattern, so the following call allocates and reads the
        // right byte count.
        this.bytesPerFrame = bytesForSamples(this.frameSizes.getValue()[advanceFrameIndex()], this.outputFormat);

        return result;
    }

    /**
     * Returns the current timestamp and advances it by the current frame's sample count.
     */
    private TimeValue nextTimestamp() {
        TimeValue result = timestamp;
        timestamp = timestamp.plus(frameSizes.getValue()[frameIndex]);
        return result;
    }

    /**
     * Wraps the index around the pattern; with five sizes, index 4 becomes 0.
     */
    private int advanceFrameIndex() {
        frameIndex = ++frameIndex % frameSizes.getValue().length;
        return frameIndex;
    }

    /**
     * False before configure and after dispose, when no FIFOs exist.
     */
    private boolean hasEnoughBuffered() {
        if (fifos.isEmpty()) {
            return false;
        }

        return fifos.get(0).size() >= this.bytesPerFrame;
    }

    public Attribute2<Integer[]> getFrameSizes() {
        return frameSizes;
    }

    public Attribute2<Integer> getBufferSize() {
        return bufferSize;
    }

    @Override
    public void reset() {
        timestamp = null;
        for (AVFifoBuffer fifo : fifos) {
            fifo.reset();
        }
        super.reset();
    }

    @Override
    public void dispose() {
        // Frees the native FIFO memory and empties the list, after which hasEnoughBuffered reports
        // false.
        for (AVFifoBuffer fifo : fifos) {
            fifo.free();
        }
        fifos.clear();

        super.dispose();
    }
}
