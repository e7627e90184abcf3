/*
 * Pairs each interop mode, none or OpenGL, with its four-character code. fromValue converts a
 * native code back to a constant and throws IllegalArgumentException for codes it lacks.
 */
package de.lanteno.braw;

import de.lanteno.media.av.FourCC;

public enum Interop {

  blackmagicRawInteropNone(FourCC.codeOf("none")),
  blackmagicRawInteropOpenGL(FourCC.codeOf("opgl"));

  public final int fourCC;

  Interop(int fourCC) {
    this.fourCC = fourCC;
  }

  public static Interop fromValue(int value) {
    for (var interop : Interop.values()) {
      if (interop.fourCC == value) {
        return interop;
      }
    }
    throw new IllegalArgumentException("Unknown interop: " + FourCC.toFourCcString(value));
  }
}
