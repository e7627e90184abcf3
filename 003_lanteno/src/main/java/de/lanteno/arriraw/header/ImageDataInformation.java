/*
 * Gives image width, height, data type and data size from a native header block: each getter
 * forwards the inherited peer handle to a matching static native method and returns its int
 * unchanged.
 */
package de.lanteno.arriraw.header;

import de.lanteno.jni.Struct;

public class ImageDataInformation extends Struct<ImageDataInformation> {
  ImageDataInformation(long peer) {
    super(peer);
  }

  public int Width() { return Width(peer); }
  private static native int Width(long peer);

  public int Height() { return Height(peer); }
  private static native int Height(long peer);

  public int DataType() { return DataType(peer); }
  private static native int DataType(long peer);

  public int ImageDataSize() { return ImageDataSize(peer); }
  private static native int ImageDataSize(long peer);
}
