/*
 * Holds the result of OutputPlanner.scalingDecision: whether a scale step is needed and, if so,
 * the target size and pixel format. It also carries the colour settings, any pixel aspect
 * correction, and whether scaling must respect interlacing. The target size, pixel format and
 * pixel aspect stay null when no change was found.
 */
package de.lanteno.media.components.options;

import de.lanteno.media.codec.AspectRatio;
import de.lanteno.media.codec.ColorMatrix;
import de.lanteno.media.codec.ColorRange3;
import de.lanteno.media.codec.PixelFormat;
import de.lanteno.media.codec.Resolution;

class ScalingDecision {
  final boolean scaleNeeded;
  final Resolution targetSize;
  final PixelFormat pixelFormat;
  final AspectRatio pixelAspect;
  final ColorMatrix colorMatrix;
  final ColorRange3 colorRange;
  final boolean interlacedAware;

  ScalingDecision(boolean scaleNeeded, Resolution targetSize, PixelFormat pixelFormat,
      AspectRatio pixelAspect, ColorMatrix colorMatrix, ColorRange3 colorRange,
      boolean interlacedAware) {
    this.scaleNeeded = scaleNeeded;
    this.targetSize = targetSize;
    this.pixelFormat = pixelFormat;
    this.pixelAspect = pixelAspect;
    this.colorMatrix = colorMatrix;
    this.colorRange = colorRange;
    this.interlacedAware = interlacedAware;
  }
}
