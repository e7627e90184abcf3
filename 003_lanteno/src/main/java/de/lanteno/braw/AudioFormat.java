/*
 * Maps the one audio sample format to its four-character code. fromValue scans the constants for a
 * matching code and throws IllegalArgumentException for any other code.
 */
package de.lanteno.braw;

import de.lanteno.media.av.FourCC;

public enum AudioFormat {

  blackmagicRawAudioFormatPCMLittleEndian(FourCC.codeOf("pcml"));

  public final int fourCC;

  AudioFormat(int fourCC) {
    this.fourCC = fourCC;
  }

  public static AudioFormat fromValue(int value) {
    for (var t : AudioFormat.values()) {
      if (t.fourCC == value) {
        return t;
      }
    }
    throw new IllegalArgumentException("Unknown format: " + FourCC.toFourCcString(value));
  }
}
