/*
 * Encoder engine kinds. The two command-line kinds map to an ffmpeg variant, while PIPELINE fails
 * the state check with IllegalStateException.
 */
package de.lanteno.media.components.transcoding;

import static com.google.common.base.Preconditions.checkState;

import de.lanteno.ffmpeg.FfmpegVariant;

public enum EncoderEngine {

  FFMPEG_CL,
  FFMBC_CL,
  PIPELINE;

  public FfmpegVariant toFfmpegVariant() {
    checkState(PIPELINE != this, "getFfmpegVariant called on pipline engine type");
    return FFMPEG_CL == this ? FfmpegVariant.FFMPEG : FfmpegVariant.FFMBC;
  }

}
