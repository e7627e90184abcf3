package de.lanteno.media.components.options;

import de.lanteno.math.IntRational;
import de.lanteno.media.av.FrameRate;

class FrameRateDecision {
  /**
   * Factor the source rate is divided by to retime playback. It is not itself a frame rate.
   */
  final IntRational outputRate; // rate to scale to or null if no scaling needed (output rate = source
                             // rate)
  final FrameRate intermediateRate; // rate to frame convert input to
  final FrameConversionMode rateMode; // method to use in rate altering

  FrameRateDecision(IntRational outputRate, FrameRate intermediateRate, FrameConversionMode rateMode) {
    this.outputRate = outputRate;
    this.intermediateRate = intermediateRate;
    this.rateMode = rateMode;
  }
}
