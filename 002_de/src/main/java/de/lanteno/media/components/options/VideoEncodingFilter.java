/*
 * Video encoder stage: configure registers a V210 encoder config and stores a V210 output track in
 * the inherited stream field, and encode wraps each encoded buffer with track and frame metadata
 * to match. configure must run before encode, because encode reads stream. The timebase attribute
 * is read only inside configure, so it must be set before then and is passed on as null if never
 * set.
 */
package de.lanteno.media.components.options;

import com.google.common.base.Preconditions;

import de.lanteno.ffmpeg.FfmpegEncoderRegistry;
import de.lanteno.ffmpeg.encoder.VideoEncoder;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.MediaBufferBuilder;
import de.lanteno.media.codec.MediaType;
import de.lanteno.media.codec.MetadataMode;
import de.lanteno.media.codec.PixelFormat;
import de.lanteno.media.av.audiomapping.FilterAction;
import de.lanteno.media.av.audiomapping.FilterResult;
import de.lanteno.media.av.audiomapping.ProtocolType;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.info.FrameParams;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.info.Sample;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.g.builder.FrameContextBuilder;
import de.lanteno.media.av.g.builder.VideoFrameBuilder;
import de.lanteno.media.av.pipeline.EncoderConfig;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.attribute.Attribute2;

/**
 * Video encoder stage that outputs V210 frames and rewrites stream and frame metadata to match.
 */
public final class VideoEncodingFilter extends VideoEncoder {
  private Attribute2<TimeBase> timebase = AttributeFactory.create("timebase", null, false, TimeBase.class, this);
  
  public Attribute2<TimeBase> getTimebase() {
    return timebase;
  }
  
  @Override
  public FilterResult configure(MediaTrack l) {
    // Non-video tracks throw IllegalStateException before any config is added.
    Preconditions.checkState(l instanceof VideoTrack, getClass().getSimpleName() + " supports only video streams");
    EncoderConfig config = new EncoderConfig(MediaType.VIDEO, l.getUri());
    config.getCodec().set(FfmpegEncoderRegistry.V210_CODEC);
    config.getTimebase().set(timebase.getValue());
    // Each configure call appends one more config to the inherited list.
    getEncoderConfigs().add(config);
    // The track returned by the superclass, not the incoming one, is the base for the V210 output
    // track below.
    l = super.configure(l).getTrack();
    
    FrameContextBuilder builder = new FrameContextBuilder();
    builder.copyFrom(l);
    builder.setPixelFormat(PixelFormat.V210);
    stream = builder.build();
    return FilterResult.of(stream, FilterAction.APPLY, ProtocolType.DELAY);
  }
  
  @Override
  public MediaBuffer encode(MediaBuffer i) {
    MediaBuffer encoded = super.encode(i);
    // A null from super.encode is passed straight through, with no metadata built.
    if (encoded == null) {
      return null;
    }
    MediaBufferBuilder result = MediaBufferBuilder.of(encoded, MetadataMode.PROPAGATE);
    result.setMetadata(MediaTrack.class, stream);
    FrameParams params = i.get(FrameParams.class);
    VideoFrameBuilder frame = new VideoFrameBuilder();
    frame.copyFrom(params);
    frame.setPixelFormat(PixelFormat.V210);
    // Duration is converted against the metadata of the output track stored by configure.
    frame.setDuration(encoded.getDuration().convertTo(stream.getMetadata()));
    frame.setPts(encoded.get(Sample.class).getPts());
    frame.setKeyFrame(encoded.get(Sample.class).isKeyFrame());
    // One line size: bytes in plane 0 divided by frame height, truncated; e.g. a 5,529,600-byte
    // buffer at height 1080 gives 5120. Height 0 throws ArithmeticException.
    frame.setLineSizes(new int[] {encoded.getBuffer(0).limit() / params.getHeight()});
    result.setMetadata(FrameParams.class, frame.build());
    return result.buildAndRetainSource();
  }
}
