/*
 * Decodes the video frames of a RAW clip through a ClipDecoder and adapts that to the
 * DecoderFilter contract. configure checks the track, builds the output video track with the
 * chosen pixel format, picks the processing pipeline and opens the ClipDecoder. It must run before
 * decode, reset or createFrame, because they use the decoder and videoTrack fields it sets. Each
 * decode call queues a read for the incoming frame's timestamp and polls at most one finished
 * frame. createFrame wraps that frame in a MediaBuffer whose pixels sit in host memory, a Metal
 * buffer or an IOSurface-backed texture, depending on the payload.
 */
package de.lanteno.braw.decoder;

import de.lanteno.media.av.MetadataMode;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Ints;

import de.lanteno.apple.frameworks.jni.iosurface.IOSurfaceAPI;
import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.base.Disposable;
import de.lanteno.braw.BlackmagicRawAPIDispatch;
import de.lanteno.braw.IBlackmagicRawClip;
import de.lanteno.braw.Pipeline;
import de.lanteno.braw.ResolutionScale;
import de.lanteno.braw.ResourceFormat;
import de.lanteno.jni.STDLib;
import de.lanteno.media.av.DecodeResolution;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.builder.VideoFrameBuilder;
import de.lanteno.media.av.builder.VideoStreamBuilder;
import de.lanteno.media.av.filter.DecoderFilter;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.TrackPredicates;
import de.lanteno.media.av.stream.Frame;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.time.RationalTime;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrawVideoDecoder extends DecoderFilter {

    private static final Logger log = LoggerFactory.getLogger(BrawVideoDecoder.class);

    /**
     * Output track built in configure; createFrame takes the time base, frame rate, pixel format
     * and aspect ratio for every frame from it.
     */
    private VideoTrack   videoTrack;
    private ClipDecoder decoder;

    /**
     * These options are read only in configure, so a change takes effect the next time the decoder
     * is opened; gpuReadback matters only on the Metal pipeline, where it picks host copies over
     * pooled textures.
     */
    private final Attribute2<Boolean>  gpuReadbackOption  = Attributes2.create("gpuReadback",      true,  false, Boolean.class, this);
    private final Attribute2<Boolean>  applyLutOption     = Attributes2.create("applyLUT",         false, false, Boolean.class, this);
    private final Attribute2<Pipeline> pipelineOption     = Attributes2.create("preferredPipeline", null,  false, Pipeline.class, this);

    public BrawVideoDecoder() {
        // BGRA and FULL are the starting pixel format and decode resolution; configure later
        // checks the pixel format against getSupportedPixelFormats.
        super(STDLib.ByteBufferAllocator.getInstance(), PixelFormat.BGRA, DecodeResolution.FULL);
    }

    public Attribute2<Boolean> getGpuReadbackOption() {
        return gpuReadbackOption;
    }

    public Attribute2<Boolean> getApplyLutOption() {
        return applyLutOption;
    }

    public Attribute2<Pipeline> getPipelineOption() {
        return pipelineOption;
    }

    @Override
    public Decision configure(Track stream) {
        // Fails before any SDK object is created if the native library could not be loaded.
        Preconditions.checkState(BlackmagicRawAPIDispatch.isLoaded(), "Blackmagic raw sdk not available");

        Preconditions.checkArgument(TrackPredicates.isVideoTrack().apply(stream), "Unsupported stream %s", stream);
        // The configured pixel format must be BGRA or RGB48LE, the two formats listed by
        // getSupportedPixelFormats.
        Preconditions.checkArgument(getSupportedPixelFormats().contains(getPixelFormat().getValue()));

        // The clip file travels as a File extension on the input track; checkNotNull throws if it
        // is absent.
        File clip = stream.getExtension(File.class);
        Preconditions.checkNotNull(clip, "No clip found in input stream");

        VideoStreamBuilder builder = new VideoStreamBuilder();
        builder.copyFromVideoStream(stream);
        builder.setPixelFormat(getPixelFormat().getValue());
        // The output track is a copy of the input, so the input's clip handle is removed and does
        // not travel downstream.
        builder.removeExtensionType(IBlackmagicRawClip.class);

        this.videoTrack = builder.buildVideoStream();

        // A null preferred pipeline lets ClipDecoder.selectPipeline take the first non-CUDA
        // pipeline; with hardware acceleration off, the CPU pipeline replaces any preference.
        Pipeline pipeline = pipelineOption.getValue();
        if (!getEnableHardwareAcceleration().getValue()) {
            pipeline = Pipeline.blackmagicRawPipelineCPU;
            log.info("Hardware acceleration is disabled, setting pipeline to [{}]", pipeline);
        }
        decoder = new ClipDecoder(clip);
        decoder.setPipeline(pipeline);
        decoder.setApplyLut(getApplyLutOption().getValue());
        decoder.setGpuReadback(getGpuReadbackOption().getValue());
        decoder.setCpuThreadCount(getCpuThreadCount().getValue());
        // The resource format comes from the same pixel format set on the output track, so the
        // decoded buffer layout matches what the track declares.
        decoder.setResourceFormat(ResourceFormat.fromPixelFormat(builder.getPixelFormat()));
        decoder.setResolutionScale(ResolutionScale.fromMediaScale(getDecodeResolution().getValue()));
        // open reads every value set above, so it has to come after all the setters.
        decoder.open();

        return Decision.of(videoTrack, Action.APPLY, Delivery.DELAY);
    }

    @Override
    public MediaBuffer decode(MediaBuffer frame) {
        // The resolution is read again on every call, so a change applies to reads whose
        // frame-ready callback runs after it.
        DecodeResolution decodeResolution = getDecodeResolution().getValue();
        decoder.setResolutionScale(ResolutionScale.fromMediaScale(decodeResolution));
        // The input pts ticks serve as the frame number; createFrame turns the frame index back
        // into ticks, so the numbering round-trips. A null input means drain: no read is queued
        // and pollFrame blocks while jobs are in flight, giving one frame per call and null once
        // none remain. With input present the poll does not block, so output can lag input by the
        // in-flight jobs.
        long timestamp = frame != null ? frame.getPts().ticks : 0L;
        if (frame != null) {
            decoder.queueRead(timestamp);
        }
        DecodedFrame decodedFrame = decoder.pollFrame(frame == null);

        return createFrame(decodedFrame);
    }

    private MediaBuffer createFrame(DecodedFrame decodedFrame) {
        if (decodedFrame == null) return null;

        // For example, frame index 48 with a 1/24 time base becomes 48 ticks of 1/24, and the
        // duration is one frame at the track's rate.
        RationalTime pts = RationalTime.of(decodedFrame.frameIndex, videoTrack.getTimeBase());
        RationalTime frameDuration = RationalTime.ofFrameRate(1L, videoTrack.getFrameRate());

        VideoFrameBuilder frameBuilder = new VideoFrameBuilder();
        frameBuilder.setPts(pts);
        frameBuilder.setDuration(frameDuration);
        frameBuilder.setKeyFrame(true);
        frameBuilder.setWidth(decodedFrame.width);
        frameBuilder.setHeight(decodedFrame.height);
        PixelFormat pixelFormat = videoTrack.getPixelFormat();
        frameBuilder.setPixelFormat(pixelFormat);
        frameBuilder.setSampleAspectRatio(videoTrack.getPixelAspectRatio());
        // There is a single plane, with a stride of width times bytes per pixel: 4096 BGRA pixels
        // at 4 bytes each give 16384.
        frameBuilder.setStrides(new int[] { Ints.checkedCast(decodedFrame.width * pixelFormat.getBytesPerPixel())});

        MediaBufferBuilder bufferBuilder = new MediaBufferBuilder();
        bufferBuilder.setMetadata(FlowControl.class, FlowControl.DATA);
        // The payload class depends on the decode path: a CpuBuffer for the CPU, OpenCL or Metal
        // readback paths, or a PooledTexture for Metal without readback.
        Disposable payload = decodedFrame.getPayload();
        if (payload instanceof CpuBuffer brawFrame) {
            bufferBuilder.setBuffers(brawFrame.pointer.asByteBuffer(decodedFrame.sizeBytes));
        } else if (payload instanceof MetalBufferHolder metalBufferHolder) {
            bufferBuilder.setBuffers(metalBufferHolder.buffer.contents().asByteBuffer(decodedFrame.sizeBytes));
        } else if (payload instanceof PooledTexture pooledTexture) {
            // For a texture, the pixels live in the IOSurface, which is attached as propagated
            // metadata, while the byte buffer stays empty.
            IOSurfaceAPI.IOSurfaceRef metadata = pooledTexture.surface;
            bufferBuilder.setMetadata(IOSurfaceAPI.IOSurfaceRef.class, metadata, MetadataMode.PROPAGATE);
            bufferBuilder.setBuffers(ByteBuffer.wrap(new byte[] {}));
        }
        // The frame is not disposed here; its dispose method is handed to the buffer along with
        // the payload it releases.
        bufferBuilder.setFlags(decodedFrame::dispose);
        bufferBuilder.setMetadata(Frame.class, frameBuilder.build());
        bufferBuilder.setMetadata(Track.class, videoTrack);

        return bufferBuilder.create();
    }

    @Override
    public List<PixelFormat> getSupportedPixelFormats() {
        return ImmutableList.of(PixelFormat.BGRA, PixelFormat.RGB48LE);
    }

    @Override
    public List<DecodeResolution> getSupportedResolutions() {
        return ImmutableList.of(DecodeResolution.FULL, DecodeResolution.HALF, DecodeResolution.QUARTER, DecodeResolution.EIGHTH);
    }

    @Override
    public void reset() {
        decoder.flush();
    }

    @Override
    public void dispose() {
        // The null check covers dispose being called without a prior configure.
        if (decoder != null) decoder.dispose();
    }
}
