/*
 * Fills a VideoFrameImpl in one of two ways: field by field through the setters, which write into
 * the inherited state, or by copying an existing FrameParameters through from and copyInto.
 */
package de.lanteno.media.av.container.impl;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.streams.FrameType;
import de.lanteno.media.av.time.TimeValue;

/**
 * Video frame builder.
 */
public class VideoFrameBuilder extends PictureBuilderBase<VideoFrameBuilder, VideoFrameImpl, FrameParameters> {

  public VideoFrameBuilder()
  {
    super(new VideoFrameImpl());
  }

  @Override
  protected FrameParameters copyInto(FrameParameters frame, VideoFrameImpl built) {
    // The base class copies the picture fields first; the four frame fields follow.
    super.copyInto(frame, built);
    built.keyFrame = frame.isKeyFrame();
    built.type = frame.getFrameType();
    built.pts = frame.getPts();
    built.duration = frame.getDuration();
    return built;
  }

  public VideoFrameBuilder setFrame(FrameParameters frame) {
    return (VideoFrameBuilder) super.from(frame);
  }

  public VideoFrameBuilder setKeyFrame(boolean keyFrame)
  {
    state.keyFrame = keyFrame;
    return this;
  }

  public VideoFrameBuilder setType(FrameType type)
  {
    state.type = type;
    return this;
  }

  public VideoFrameBuilder setPts(TimeValue pts)
  {
    checkNotNull(pts, "pts is null");
    // Invalid timestamps pass; a valid one must be finite, so an infinite pts throws
    // IllegalArgumentException.
    checkArgument(!pts.isValid() || pts.isFinite(), "pts is infinity");
    state.pts = pts;
    return this;
  }

  public VideoFrameBuilder setDuration(TimeValue duration)
  {
    checkNotNull(duration, "duration is null");
    // Same rule as the stream builder: the value must be invalid, indefinite, or finite and not
    // negative.
    checkArgument(
        !duration.isValid() || (duration.isIndefinite() || (duration.isFinite() && !duration.isLessThan(TimeValue.ZERO))),
        "duration %s is invalid", duration);
    state.duration = duration;
    return this;
  }

}
