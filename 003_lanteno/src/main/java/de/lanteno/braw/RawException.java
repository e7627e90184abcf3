/*
 * Unchecked exception for native failures; check throws one for any nonzero status.
 */
package de.lanteno.braw;

public class RawException extends RuntimeException {

  public RawException(String text) {
    super(text);
  }

  public RawException(int hr) {
    super("BlackmagicRaw error: " + describeHresult(hr));
  }

  public static void check(int hr) {
    if (hr != 0) {
      throw new RawException(hr);
    }
  }

  private static String describeHresult(int hr) {
    var code = hr & 0x0000FFFF;
    // Takes bits 16 to 28; for example, 0x80012345 gives code 0x2345 and facility 0x1. The mask
    // drops the sign bits that the arithmetic shift copies in.
    var facility = (hr >> 16) & 0x00001FFF;
    return "[hresult: 0x" + Integer.toHexString(hr) + ", code: 0x" + Integer.toHexString(code) + ", facility: 0x" + Integer.toHexString(facility) + "]";
  }
}
