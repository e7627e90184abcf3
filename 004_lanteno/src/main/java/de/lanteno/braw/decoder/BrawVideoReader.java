/*
 * Decodes braw clips into media buffers for the filter pipeline. open checks the stream and the
 * selected pixel format, builds the output stream description and starts a RawDecoder on the clip
 * file. process then submits one frame index per input buffer and turns whichever decoded frame is
 * ready into a buffer that carries either CPU bytes or an attached IOSurface. A null input drains
 * pending frames, and flush and dispose are passed on to the decoder.
 */
package de.lanteno.braw.decoder;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Ints;

import de.lanteno.apple.frameworks.jni.iosurface.IOSurfaceAPI.IOSurfaceRef;
import de.lanteno.base.Disposable;
import de.lanteno.braw.IBlackmagicRawClip;
import de.lanteno.braw.PipelineType;
import de.lanteno.braw.ResolutionScale;
import de.lanteno.braw.ResourceFormat;
import de.lanteno.jni.CodecIds;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.ColorRange;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.PixelFormat;
import de.lanteno.media.av.TimestampPolicy;
import de.lanteno.media.av.filter.BaseDecoder;
import de.lanteno.media.av.filter.DecodeMode;
import de.lanteno.media.av.filter.DecodeQuality;
import de.lanteno.media.av.filter.DecodeResult;
import de.lanteno.media.av.stream.MediaStream;
import de.lanteno.media.av.stream.StreamInfo;
import de.lanteno.media.av.stream.StreamMatcher;
import de.lanteno.media.av.stream.FrameInfo2;
import de.lanteno.media.av.stream.builder.FrameInfoBuilder;
import de.lanteno.media.av.stream.builder.ParamsBuilder;
import de.lanteno.media.av.time.AvMetadata;
import de.lanteno.media.av.pipeline.flow.FlowControl;
import de.lanteno.settings.CallbackRegistry;
import de.lanteno.settings.ConfigFactory;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

public class BrawVideoReader extends BaseDecoder {

  private MediaStream frameStream;
  private RawDecoder decoder;

  /**
   * Read once in open: true forces the CPU pipeline, so frames arrive as CPU memory rather than as
   * GPU surfaces.
   */
  private final CallbackRegistry<Boolean> readbackOption = ConfigFactory.create("gpuReadback", true,
      false, Boolean.class, this);

  public BrawVideoReader() {
    super(CodecIds.get(), PixelFormat.BGRA, ColorRange.FULL);
  }

  public CallbackRegistry<Boolean> getReadbackOption() {
    return readbackOption;
  }

  @Override
  public DecodeResult open(StreamInfo streamInfo) {
    // Both checks throw IllegalArgumentException before any decoder is created; the second rejects
    // any selected pixel format other than BGRA or RGB48LE.
    checkArgument(StreamMatcher.predicate().apply(streamInfo), "Unsupported stream %s", streamInfo);
    checkArgument(getSupportedPixelFormats().contains(pixelFormatOption().get()));

    // The clip location travels inside the stream info as a File entry; without it nothing can be
    // opened.
    File file = streamInfo.get(File.class);
    checkNotNull(file, "No clip found in input stream");

    ParamsBuilder streamBuilder = new ParamsBuilder();
    streamBuilder.stream(streamInfo);
    streamBuilder.pixelFormat(pixelFormatOption().get());
    streamBuilder.contentType(IBlackmagicRawClip.class);
    frameStream = streamBuilder.build();

    // CPU is chosen when readback is requested or GPU decoding is off; null leaves the choice to
    // RawDecoder, which then prefers Metal, then OpenCL.
    PipelineType pipeline = getReadbackOption().get()
        || !gpuDecodingOption().get()
            ? PipelineType.blackmagicRawPipelineCPU
            : null;

    decoder = new RawDecoder(file, pipeline);
    // These settings must come before initialize, which reads the thread count and resource format
    // when it configures the codec and the texture pool.
    decoder.setThreadCount(threadCountOption().get());
    decoder.setResourceFormat(ResourceFormat.from(streamBuilder.getPixelFormat()));
    decoder.setResolutionScale(ResolutionScale.from(resolutionOption().get()));
    decoder.initialize();

    return DecodeResult.of(frameStream, DecodeMode.APPLY, DecodeQuality.DELAY);
  }

  @Override
  public MediaBuffer process(MediaBuffer p) {

    // The resolution option is re-read for every buffer, so a change applies to the next submitted
    // job without reopening.
    ColorRange colorRange = resolutionOption().get();
    decoder.setResolutionScale(ResolutionScale.from(colorRange));

    // An input buffer carries the frame index to decode; a null input marks end of input, so
    // nothing new is submitted and nextFrame blocks until a pending frame arrives, or returns null
    // if no job is pending.
    long timestamp = p != null
        ? p.getPosition().frameIndex
        : 0;

    if (p != null) {
      decoder.decodeFrame(timestamp);
    }

    return toFrame(decoder.nextFrame(p == null));
  }

  private MediaBuffer toFrame(DecodedFrame frame) {
    // No ready frame yields null, so one input may produce no output while its job is still
    // running.
    if (frame == null) {
      return null;
    }

    // The timestamp is the frame index in the stream time scale and the duration is one unit of
    // the duration scale; every frame is marked as a key frame.
    AvMetadata metadata = AvMetadata.of(frame.frameIndex, frameStream.getTimeScale());
    AvMetadata timeBase = AvMetadata.of(1L, frameStream.getDurationScale());

    FrameInfoBuilder frameInfoBuilder = new FrameInfoBuilder();
    frameInfoBuilder.timestamp(metadata);
    frameInfoBuilder.duration(timeBase);
    frameInfoBuilder.keyFrame(true);
    frameInfoBuilder.width(frame.width);
    frameInfoBuilder.height(frame.height);
    PixelFormat pixelFormat = frameStream.getPixelFormat();
    frameInfoBuilder.pixelFormat(pixelFormat);
    frameInfoBuilder.colorSpace(frameStream.getColorSpace());
    // Single-plane stride is width times bytes per pixel, e.g. width 3840 at 4 bytes per pixel
    // gives 15360; checkedCast throws if the product exceeds int range.
    frameInfoBuilder.lineSizes(new int[]{Ints.checkedCast(frame.width * pixelFormat.getBytesPerPixel())});

    MediaBufferBuilder frameBuilder = new MediaBufferBuilder();
    frameBuilder.put(FlowControl.class, FlowControl.DATA);
    Disposable source = frame.getBuffer();
    // CPU frames expose frame.size bytes of native memory; GPU frames attach the IOSurface and
    // carry an empty byte buffer as data.
    if (source instanceof CpuFrameBuffer) {
      frameBuilder.data(((CpuFrameBuffer) source).memory.asByteBuffer(frame.size));
    }
    else if (source instanceof PixelBuffer) {
      frameBuilder.attach(IOSurfaceRef.class, ((PixelBuffer) source).surface, TimestampPolicy.PROPAGATE);
      frameBuilder.data(ByteBuffer.wrap(new byte[0]));
    }
    frameBuilder.put(FrameInfo2.class, frameInfoBuilder.build());
    // The consumer's dispose of the returned buffer disposes the decoded frame and its resources.
    frameBuilder.onDispose(frame::dispose);
    frameBuilder.put(StreamInfo.class, frameStream);

    return frameBuilder.build();
  }

  @Override
  public List<PixelFormat> getSupportedPixelFormats() {
    return ImmutableList.of(PixelFormat.BGRA, PixelFormat.RGB48LE);
  }

  @Override
  public List<ColorRange> getSupportedResolutions() {
    return ImmutableList.of(ColorRange.FULL, ColorRange.HALF, ColorRange.QUARTER,
        ColorRange.EIGHTH);
  }

  @Override
  public void flush() {
    decoder.flush();
  }

  @Override
  public void dispose() {
    // decoder is null when open was never called.
    if (decoder != null) {
      decoder.dispose();
    }
  }
}
