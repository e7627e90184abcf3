/*
 * Adds frame timing and key-frame data to PictureData. The fields are package-visible so that
 * VideoFrameBuilder in this package writes them directly, and only getters are public.
 */
package de.lanteno.media.av.container.impl;

import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.streams.FrameType;
import de.lanteno.media.av.time.TimeValue;

import java.util.Arrays;

/**
 * Video frame.
 */
public class VideoFrameImpl extends PictureData implements FrameParameters {

  boolean keyFrame;
  FrameType type;
  /**
   * An unset frame has an INVALID pts and an INDEFINITE duration, is not a key frame and has no
   * type.
   */
  TimeValue pts = TimeValue.INVALID;
  TimeValue duration = TimeValue.INDEFINITE;

  @Override
  public boolean isKeyFrame()
  {
    return keyFrame;
  }

  @Override
  public FrameType getFrameType()
  {
    return type;
  }

  @Override
  public TimeValue getPts()
  {
    return pts;
  }

  @Override
  public TimeValue getDuration()
  {
    return duration;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("VideoFrame [isKeyFrame=");
    sb.append(keyFrame);
    sb.append(", ");
    // The frame type and pixel format are printed only when set; the strides come from
    // PictureData.
    if (type != null) {
      sb.append("type=");
      sb.append(type);
      sb.append(", ");
    }
    sb.append("w=");
    sb.append(getWidth());
    sb.append(", d=");
    sb.append(getHeight());
    sb.append(", displayW=");
    sb.append(getDisplayWidth());
    sb.append(", displayH=");
    sb.append(getDisplayHeight());
    sb.append(", cleanAperture=");
    sb.append(getCleanAperture());
    sb.append(", pts=");
    sb.append(getPts());
    sb.append(", duration=");
    sb.append(getDuration());
    sb.append(", ");
    if (getPixelFormat() != null) {
      sb.append("pixelFormat=");
      sb.append(getPixelFormat());
    }
    sb.append(", stride=").append(Arrays.toString(strides)).append("]");
    return sb.toString();
  }

}
