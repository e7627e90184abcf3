/*
 * Mutable render options for ALE export, holding a frame rate, a video format, an include flag and
 * a subclip flag. createDefault yields 25 fps, HD1080, not included and no subclips.
 * includesDefault always returns false, while includesSubclips returns the subclip flag, so its
 * answer changes whenever setSubclips is called.
 */
package de.lanteno.media.components.ale;

import de.lanteno.media.av.FrameRate;
import de.lanteno.media.components.sources.RenderOptions;

import jakarta.annotation.Nonnull;

public class AleSettings extends RenderOptions {

  private FrameRate frameRate;
  /**
   * Exposed only through isIncluded and setIncluded; includesDefault ignores it.
   */
  private boolean included;
  private VideoFormat videoFormat;
  private boolean subclips;

  public AleSettings(@Nonnull final FrameRate frameRate, final boolean included, @Nonnull final VideoFormat videoFormat,
      final boolean subclips) {
    this.frameRate = frameRate;
    this.included = included;
    this.videoFormat = videoFormat;
    this.subclips = subclips;
  }

  public static AleSettings createDefault() {
    return new AleSettings(FrameRate.FPS_25, false, VideoFormat.HD1080, false);
  }

  public @Nonnull FrameRate getFrameRate() {
    return frameRate;
  }

  public void setFrameRate(@Nonnull final FrameRate frameRate) {
    this.frameRate = frameRate;
  }

  public boolean isIncluded() {
    return included;
  }

  public void setIncluded(final boolean included) {
    this.included = included;
  }

  public @Nonnull VideoFormat getVideoFormat() {
    return videoFormat;
  }

  public void setVideoFormat(@Nonnull final VideoFormat videoFormat) {
    this.videoFormat = videoFormat;
  }

  public boolean isSubclips() {
    return subclips;
  }

  public void setSubclips(final boolean subclips) {
    this.subclips = subclips;
  }

  @Override protected boolean includesDefault() {
    return false;
  }

  @Override protected boolean includesSubclips() {
    return subclips;
  }

}
