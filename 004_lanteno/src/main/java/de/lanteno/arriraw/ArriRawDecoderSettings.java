/*
 * Wraps a native decoder settings object created by create and freed by destroy; every other
 * method passes its address, plus any argument's native address or int value, to a native
 * function.
 */
package de.lanteno.arriraw;

public class ArriRawDecoderSettings {

  /**
   * The native decoder settings object
   */
  final long peer;

  private ArriRawDecoderSettings(final long peer) {
    this.peer = peer;
  }

  /**
   * @return Settings backed by a newly created native settings object
   */
  public static ArriRawDecoderSettings create() {
    // The caller owns the new native object and must release it through destroy.
    return new ArriRawDecoderSettings(newArriRawDecoderSettings0());
  }

  private native static long newArriRawDecoderSettings0();

  public void applyFileHeader(RawImageMetadata fileHeader) {
    setFromFileHeader(peer, fileHeader.peer);
  }

  private native static void setFromFileHeader(long peer, long arriFileHeaderV3);

  public void applyFileHeaderUnscaled(RawImageMetadata fileHeader) {
    setFromFileHeaderUnscaled(peer, fileHeader.peer);
  }

  private native static void setFromFileHeaderUnscaled(long peer, long arriFileHeaderV3);

  public void setColourOrder(ColourFormat colourFormat) {
    setColourOrder(peer, colourFormat.value);
  }

  private native static void setColourOrder(long peer, int colourFormat);

  public ColourFormat getColourOrder() {
    // Translates the native int back through ColourFormat.fromValue, mirroring the value written
    // by setColourOrder.
    return ColourFormat.fromValue(getColourOrder(peer));
  }

  private native static int getColourOrder(long peer);

  public void printSettings() {
    printSettings(peer);
  }

  private native static void printSettings(long peer);

  public static ArriRawDecoderSettings destroy(ArriRawDecoderSettings arriRawDecoderSettings) {
    // A null wrapper or a zero address is skipped; the wrapper still holds the old address
    // afterwards, so it must not be used again.
    if (arriRawDecoderSettings != null && arriRawDecoderSettings.peer != 0) {
      deleteArriRawDecoderSettings(arriRawDecoderSettings.peer);
    }
    // Returns null, which lets a caller clear its reference in the same assignment.
    return null;
  }

  private native static void deleteArriRawDecoderSettings(long peer);

}
