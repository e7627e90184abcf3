/*
 * Names each decode pipeline by four-character code, and fromValue maps a code back or throws
 * IllegalArgumentException. The CPU code text is the same as ResourceType's CPU buffer code. This
 * does no harm because each lookup scans only its own enum.
 */
package de.lanteno.braw;

import de.lanteno.media.av.FourCC;

public enum Pipeline {

  blackmagicRawPipelineCPU(FourCC.codeOf("cpub")),
  blackmagicRawPipelineCUDA(FourCC.codeOf("cuda")),
  blackmagicRawPipelineMetal(FourCC.codeOf("metl")),
  blackmagicRawPipelineOpenCL(FourCC.codeOf("opcl"));

  public final int fourCC;

  Pipeline(int fourCC) {
    this.fourCC = fourCC;
  }

  public static Pipeline fromValue(int value) {
    for (var t : Pipeline.values()) {
      if (t.fourCC == value) {
        return t;
      }
    }
    throw new IllegalArgumentException("Unknown pipeline: " + FourCC.toFourCcString(value));
  }
}
