package de.lanteno.media.components.options;

import static com.google.common.base.Preconditions.checkArgument;

import de.lanteno.ffmpeg.encoder.DeinterlaceMode;

/**
 * Carries all information about deinterlacing for the current job. Typically constructed by {@link
 * OutputPlanner#deinterlaceDecision}.
 */
class DeinterlaceDecision {

  final boolean needsDeinterlace;
  final DeinterlaceMode deinterlaceMode;

  /**
   * Retrieves the number of frames each going to create the final output.
   *
   * @return A non-negative number that is 2 for frame-per-field scenarios, 1 otherwise.
   */
  int getFrameMultiplier() {
    // FRAME_FOR_EACH_FIELD and FRAME_FOR_EACH_FIELD_NO_SPATIAL double the frame count.
    // frameRateDecision multiplies the source rate numerator by this value.
    return needsDeinterlace
        && (DeinterlaceMode.FRAME_FOR_EACH_FIELD == deinterlaceMode || DeinterlaceMode.FRAME_FOR_EACH_FIELD_NO_SPATIAL == deinterlaceMode) ? 2
        : 1;
  }

  /**
   * Makes sure {@code deinterlaceMode} is non-null if {@code needsDeinterlace} is true.
   */
  DeinterlaceDecision(boolean needsDeinterlace, DeinterlaceMode deinterlaceMode) {
    // A null mode is allowed only when no deinterlacing is needed.
    checkArgument(!needsDeinterlace || deinterlaceMode != null, "No deinterlace mode specified");

    this.needsDeinterlace = needsDeinterlace;
    this.deinterlaceMode = deinterlaceMode;
  }

}
