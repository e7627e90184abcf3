/*
 * Names the buffer kinds the resource manager passes by four-character code: CPU memory, or a
 * Metal, CUDA or OpenCL buffer. fromValue throws IllegalArgumentException for an unknown code.
 */
package de.lanteno.braw;

import de.lanteno.media.av.FourCC;

public enum ResourceType {

  blackmagicRawResourceTypeBufferCPU(FourCC.codeOf("cpub")),
  blackmagicRawResourceTypeBufferMetal(FourCC.codeOf("metb")),
  blackmagicRawResourceTypeBufferCUDA(FourCC.codeOf("cudb")),
  blackmagicRawResourceTypeBufferOpenCL(FourCC.codeOf("oclb"));

  public final int fourCC;

  ResourceType(int fourCC) {
    this.fourCC = fourCC;
  }

  public static ResourceType fromValue(int value) {
    for (var t : ResourceType.values()) {
      if (t.fourCC == value) {
        return t;
      }
    }
    throw new IllegalArgumentException("Unknown type: " + FourCC.toFourCcString(value));
  }
}
