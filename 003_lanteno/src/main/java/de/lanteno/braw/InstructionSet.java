/*
 * Maps the CPU instruction sets the native decoder reports to four-character codes and to short
 * display labels.
 */
package de.lanteno.braw;

import de.lanteno.media.av.FourCC;

public enum InstructionSet {

  blackmagicRawInstructionSetSSE41(FourCC.codeOf("se41"), "SSE41"),
  blackmagicRawInstructionSetAVX(FourCC.codeOf("avx_"), "AVX"),
  blackmagicRawInstructionSetAVX2(FourCC.codeOf("avx2"), "AVX2"),
  blackmagicRawInstructionSetNEON(FourCC.codeOf("neon"), "NEON");

  public final int fourCC;
  public final String label;

  InstructionSet(int fourCC, String label) {
    this.fourCC = fourCC;
    this.label = label;
  }

  /**
   * Returns the first constant whose code matches, or throws IllegalArgumentException naming the
   * unknown code.
   */
  public static InstructionSet fromValue(int value) {
    for (var interop : InstructionSet.values()) {
      if (interop.fourCC == value) {
        return interop;
      }
    }
    throw new IllegalArgumentException("Unknown instruction set: " + FourCC.toFourCcString(value));
  }
}
