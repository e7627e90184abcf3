package de.lanteno.arriraw;

import de.lanteno.jni.Struct;

/**
 * Getters pass native values through unchanged, with no checks or unit conversion.
 */
public class ArriFileHeaderV3$ImageDataInformation extends Struct<ArriFileHeaderV3$ImageDataInformation> {
  ArriFileHeaderV3$ImageDataInformation(long peer) {
    super(peer);
  }

  public int Width() {
    return Width(peer);
  }

  private native static int Width(long peer);

  public int Height() {
    return Height(peer);
  }

  private native static int Height(long peer);

  public int DataType() {
    return DataType(peer);
  }

  private native static int DataType(long peer);

  public int ImageDataSize() {
    return ImageDataSize(peer);
  }

  private native static int ImageDataSize(long peer);
}
