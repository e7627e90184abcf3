/*
 * Gives each CPU and GPU read/write usage combination its four-character code; unlike its sibling
 * enums, it has no lookup from a code.
 */
package de.lanteno.braw;

import de.lanteno.media.av.FourCC;

public enum ResourceUsage {

  blackmagicRawResourceUsageReadCPUWriteCPU(FourCC.codeOf("rcwc")),
  blackmagicRawResourceUsageReadGPUWriteGPU(FourCC.codeOf("rgwg")),
  blackmagicRawResourceUsageReadGPUWriteCPU(FourCC.codeOf("rgwc")),
  blackmagicRawResourceUsageReadCPUWriteGPU(FourCC.codeOf("rcwg"));

  public final int fourCC;

  ResourceUsage(int value) {
    fourCC = value;
  }
}
