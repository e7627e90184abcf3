/*
 * Wraps a native generic image object identified by a native address. create makes the native
 * object for a memory type, mapBuffer describes an existing buffer by size, pitch and format, and
 * mapRawBuffer hands over a raw buffer with its byte size. Getters and setters forward to native
 * functions, converting enum values to and from ints. destroy frees the native object, after which
 * the wrapper must not be used.
 */
package de.lanteno.arriraw;

import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;

public class ArriRawGenericImage {

  final long peer;

  private ArriRawGenericImage(final long peer) {
    this.peer = peer;
  }

  public static ArriRawGenericImage create(MemoryType memType) {
    return new ArriRawGenericImage(newArriRawGenericImage0(memType.value));
  }

  private native static long newArriRawGenericImage0(long memoryType);

  public void mapBuffer(final Pointer<?> buffer, final int width, final int height,
      final long pitch, PixelFormat pixel_format, MemoryType buffer_type, ImageType image_type) {
    // Only the buffer's address is passed, so the buffer must stay valid as long as the image
    // refers to it.
    map(peer, buffer.getPeer(), width, height, pitch, pixel_format.value, buffer_type.value,
        image_type.value);
  }

  private native static void map(long peer, long buffer, int width, int height, long pitch,
      int pixel_format, int buffer_type, int image_type);

  public void mapRawBuffer(final Pointer<?> rawBuffer, final long bufferSize) {
    mapFromRaw(peer, rawBuffer.getPeer(), bufferSize);
  }

  private native static void mapFromRaw(long peer, long rawBuffer, long bufferSize);

  public int getWidth() {
    return width(peer);
  }

  private native static int width(long peer);

  public int getHeight() {
    return height(peer);
  }

  private native static int height(long peer);

  public long getWidthInBytes() {
    return widthInBytes(peer);
  }

  private native static long widthInBytes(long peer);

  public long getPitch() {
    return pitch(peer);
  }

  private native static long pitch(long peer);

  public int getPacking() {
    // A one-int native cell for the out-parameter, freed in the finally block even if the native
    // call fails.
    IntPointer packing = IntPointer.allocate();
    try {
      getPacking(peer, packing.getPeer());
      return packing.getInt();
    } finally {
      STDLib.free(packing);
    }
  }

  private native static void getPacking(long peer, long packing);

  public PixelFormat getImageType() {
    // Converts the native int through PixelFormat.fromValue, the same enum that setImageType
    // writes.
    return PixelFormat.fromValue(imgType(peer));
  }

  private native static int imgType(long peer);

  public ImageType getDataType() {
    return ImageType.fromValue(dataType(peer));
  }

  private native static int dataType(long peer);

  public void setImageType(PixelFormat imageType) {
    setImgType(peer, imageType.value);
  }

  private native static void setImgType(long peer, int imageType);

  public void setDataType(ImageType dataType) {
    setDataType(peer, dataType.value);
  }

  private native static void setDataType(long peer, int dataType);

  public Pointer<?> getData(MemoryType memoryType) {
    // The address is wrapped, not copied, so it is only valid while the native image keeps it.
    return new VoidPointer(data(peer, memoryType.value));
  }

  private native static long data(long peer, int memoryType);

  public static ArriRawGenericImage destroy(ArriRawGenericImage arriRawGenericImage) {
    // A null wrapper or zero address is ignored; the method returns null for reassigning the
    // caller's reference.
    if (arriRawGenericImage != null && arriRawGenericImage.peer != 0) {
      deleteArriRawGenericImage(arriRawGenericImage.peer);
    }
    return null;
  }

  private native static void deleteArriRawGenericImage(long peer);

}
