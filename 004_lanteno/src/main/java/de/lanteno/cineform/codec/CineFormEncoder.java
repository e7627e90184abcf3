/*
 * Encodes raw V210, UYVY422 or NV12 frames into CineForm packets using a native encoder pool, so
 * packets come back later than the frames that produced them. configure checks the input format
 * and frame size, opens the pool with its metadata and describes the output stream, and the first
 * process call prepares and starts the pool. Each later call submits one frame, keeps it retained
 * in pendingFrames under its frame number, and returns at most one finished packet, timed from the
 * matching pending frame. Calling process with null drains one packet per call until nothing is
 * pending.
 */
package de.lanteno.cineform.codec;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import de.lanteno.cineform.CFHDEncoder;
import de.lanteno.cineform.CFHDMetadata;
import de.lanteno.cineform.CFHD_EncodedFormat;
import de.lanteno.cineform.CFHD_EncodingFlags;
import de.lanteno.cineform.CFHD_EncodingQuality;
import de.lanteno.cineform.CFHD_PixelFormat;
import de.lanteno.cineform.EncodedSample;
import de.lanteno.cineform.MetadataTag;
import de.lanteno.settings.ConfigFactory;
import de.lanteno.config.Parameter;
import de.lanteno.jni.Pointer;
import de.lanteno.media.av.AvProfiler;
import de.lanteno.media.av.CodecIds;
import de.lanteno.media.av.ColorSpace;
import de.lanteno.media.av.Encoder;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.FrameBuilder;
import de.lanteno.media.av.MediaFormats;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.filter.BaseEncoder;
import de.lanteno.media.av.filter.DecodeMode;
import de.lanteno.media.av.filter.DecodeQuality;
import de.lanteno.media.av.filter.DecodeResult;
import de.lanteno.media.av.stream.FrameInfo;
import de.lanteno.media.av.stream.MediaStream;
import de.lanteno.media.av.stream.StreamInfo;
import de.lanteno.media.av.stream.VideoFrameInfo;
import de.lanteno.media.av.stream.attribute.CodecName;
import de.lanteno.media.av.stream.builder.PacketBuilder;
import de.lanteno.media.av.stream.builder.ParamsBuilder;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class CineFormEncoder extends BaseEncoder
{
    /**
     * Advertises the codec with the same three input formats that configure accepts, marked as not
     * interlaced.
     */
    public static Encoder codecInfo = new CineFormCodecInfo(CodecIds.CINEFORM, "GoPro CineForm", "GoPro CineForm",
            Lists.newArrayList(PixelFormat.UYVY422, PixelFormat.NV12, PixelFormat.V210), false);

    private CFHDEncoder.CFHD_EncoderPoolRef encoderPool;
    private CFHDMetadata.CFHD_MetadataRef encoderMetadata;
    private MediaStream inputStream;
    private PixelFormat inputFormat;
    private MediaStream outputStream;
    private boolean configured = false;
    /**
     * Frames submitted but not yet returned as encoded samples, keyed by the frame number passed
     * to encodeSample. Each entry holds a retain that is released when its sample arrives or in
     * dispose.
     */
    private Map<Integer, AvProfiler> pendingFrames = new HashMap<>();
    private int frameIndex;
    private Parameter<Integer> encoderThreads = ConfigFactory.create("encoderThreadCount",
            Runtime.getRuntime().availableProcessors(), false, Integer.class, this);
    /**
     * Defaults to twice the encoder thread count, e.g. 16 on an 8-processor machine. Once this
     * many frames are pending, process waits for a sample instead of polling.
     */
    private Parameter<Integer> jobQueueSize = ConfigFactory.create("jobQueueLength",
            encoderThreads.get().intValue() * 2, false, Integer.class, this);

    @Override
    public DecodeResult configure(StreamInfo inputStream)
    {
        Preconditions.checkArgument(inputStream instanceof MediaStream);
        this.inputStream = (MediaStream) inputStream;
        this.inputFormat = this.inputStream.pixelFormat();
        // These three formats are exactly the ones fromPixelFormat maps to CFHD constants, which
        // process relies on by calling value() on the result without a null check.
        Preconditions.checkArgument(this.inputFormat == PixelFormat.V210 ||
                                    this.inputFormat == PixelFormat.UYVY422 ||
                                    this.inputFormat == PixelFormat.NV12);

        this.encoderMetadata = CFHDEncoder.createMetadata();
        this.encoderPool = CFHDEncoder.openEncoderPool(this.encoderThreads.get(), this.jobQueueSize.get(), null);
        CFHDEncoder.attachMetadata(this.encoderPool, this.encoderMetadata);
        // Records a video channel count of 1 in the encoder metadata.
        CFHDEncoder.addMetadata(this.encoderMetadata, MetadataTag.TAG_VIDEO_CHANNELS.value(), 1, false);
        ParamsBuilder builder = new ParamsBuilder();
        builder.from(inputStream);
        // The output is described as 10-bit 4:2:2 planar, matching the YUV 4:2:2 encoded format
        // chosen in process.
        builder.pixelFormat(PixelFormat.YUV422P10LE);
        builder.format(MediaFormats.CINEFORM);
        builder.fourCC(FourCC.of("CFHD"));
        builder.attribute(CodecName.class, CodecName.of("GoPro CineForm"));
        this.outputStream = builder.build();
        // For example, 1920x1080 passes because 1920/16 = 120 and 1080/8 = 135, while 1920x1082
        // fails the height check.
        Preconditions.checkArgument(this.outputStream.width() % 16 == 0,
                                    "Unsupported frame dimension (%sx%s), cineform requires width divisible by 16",
                                    this.outputStream.width(), this.outputStream.height());
        Preconditions.checkArgument(this.outputStream.height() % 8 == 0,
                                    "Unsupported frame dimension (%sx%s), cineform requires height divisible by 8",
                                    this.outputStream.width(), this.outputStream.height());
        return DecodeResult.of(this.outputStream, DecodeMode.APPLY, DecodeQuality.DELAY);
    }

    @Override
    public AvProfiler process(AvProfiler frame)
    {
        // With no input and nothing in flight, the flush is finished.
        if (frame == null && this.pendingFrames.isEmpty()) {
            return null;
        }

        if (!this.configured) {
            // SMPTE 170M input adds the YUV 601 flag, and any other color space encodes with no
            // flags set.
            int flags = CFHD_EncodingFlags.CFHD_ENCODING_FLAGS_NONE.value();
            if (ColorSpace.SMPTE170M.equals(this.inputStream.colorSpace())) {
                flags |= CFHD_EncodingFlags.CFHD_ENCODING_FLAGS_YUV_601.value();
            }

            CFHDEncoder.prepareToEncode(this.encoderPool, this.outputStream.width(), this.outputStream.height(),
                                         CFHD_PixelFormat.fromPixelFormat(this.inputFormat).value(),
                                         CFHD_EncodedFormat.CFHD_ENCODED_FORMAT_YUV_422.value(),
                                         flags,
                                         CFHD_EncodingQuality.CFHD_ENCODING_QUALITY_FILMSCAN1.value());
            // Metadata is attached again after prepareToEncode, and the pool is started once,
            // before the first frame is submitted.
            CFHDEncoder.attachMetadata(this.encoderPool, this.encoderMetadata);
            CFHDEncoder.startEncoderPool(this.encoderPool);
            this.configured = true;
        }

        // Block for a finished sample when flushing or when the job queue is full
        EncodedSample encoded = (frame == null || this.pendingFrames.size() >= this.jobQueueSize.get()) ?
                CFHDEncoder.waitForSample(this.encoderPool) : CFHDEncoder.pollSample(this.encoderPool);

        AvProfiler ret = null;
        if (encoded != null) {
            FrameBuilder builder = new FrameBuilder();
            builder.attribute(StreamInfo.class, this.outputStream);
            // The sample's frame number finds the input frame it came from, which supplies pts and
            // duration. dts is set equal to pts, and every packet is marked as a key frame.
            AvProfiler current = this.pendingFrames.remove(encoded.frameNumber);
            PacketBuilder packetBuilder = new PacketBuilder();
            packetBuilder.pts(current.pts());
            packetBuilder.dts(current.pts());
            packetBuilder.duration(current.duration());
            packetBuilder.keyFrame(true);
            builder.attribute(FrameInfo.class, packetBuilder.build());
            // The input frame's retain is dropped once its sample has come back.
            current.release();

            // The packet buffer belongs to the native sample and goes back to the pool only when
            // the packet is released, so consumers must release every packet.
            final ByteBuffer outputBuffer = CFHDEncoder.getSampleBuffer(encoded.sample);
            builder.buffer(outputBuffer);
            builder.onRelease(() -> CFHDEncoder.releaseSample(this.encoderPool, encoded.sample));
            ret = builder.build();
        }

        // A flush call only drains finished samples and never submits a frame.
        if (frame == null) {
            return ret;
        }

        // The first plane's line size is what gets passed as the input size to encodeSample.
        int inputSize = frame.attribute(VideoFrameInfo.class).lineSize(0);

        ByteBuffer inputBuffer = frame.buffer(0);
        // The current frame number is written into the shared metadata just before submission, the
        // same index that becomes the pendingFrames key.
        CFHDEncoder.addMetadata(this.encoderMetadata, MetadataTag.TAG_UNIQUE_FRAMENUM.value(), this.frameIndex, false);
        CFHDEncoder.encodeSample(this.encoderPool, this.frameIndex,
                                     Pointer.fromByteBuffer(inputBuffer),
                                     inputSize, this.encoderMetadata);
        // The frame stays retained until its sample returns, so its timing can still be read when
        // the packet is built.
        this.pendingFrames.put(this.frameIndex, frame.retain());
        this.frameIndex++;
        return ret;
    }

    @Override
    public void dispose()
    {
        // Closes the pool and metadata, then drops the retains of frames whose samples never came
        // back.
        CFHDEncoder.closeEncoderPool(this.encoderPool);
        CFHDEncoder.closeMetadata(this.encoderMetadata);
        for (AvProfiler frame : this.pendingFrames.values()) {
            frame.release();
        }
        this.pendingFrames.clear();
    }
}
