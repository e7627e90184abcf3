/*
 * Opens images for reading through a native image library, either from a file path or from a
 * memory buffer, and reads pixel data into a ByteBuffer by its native address. Names go to native
 * code as UTF-8 byte arrays, and native strings come back the same way. Open failures report the
 * static last error because no instance exists yet; later failures use the per-handle error. The
 * static close destroys the handle, while the instance close only closes the reader.
 */
package de.lanteno.imageio.oiio;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import de.lanteno.imageio.ImageIO;
import de.lanteno.jni.Pointer;

import jakarta.annotation.Nonnull;

import lombok.SneakyThrows;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class ImageInput extends ImageIO {

  private long handle;

  private ImageInput(long handle) {
    this.handle = handle;
  }

  public static ImageInput open(@Nonnull String filename) {
    return open(filename, null);
  }

  @SneakyThrows
  public static ImageInput open(@Nonnull String filename, ImageSpec config) {
    checkNotNull(filename);
    long peer = open0(filename.getBytes(StandardCharsets.UTF_8), config != null ? config.handle : 0);
    if (peer == 0) {
      throw new ImageIOException(getLastError());
    }
    return new ImageInput(peer);
  }

  private static native long open0(byte[] filename, long handle);

  /**
   * Passes the buffer's address and length straight to native code, so the buffer must already
   * hold the encoded image; a null spec passes 0.
   */
  @SneakyThrows
  public static ImageInput openMemory(@Nonnull String filename, ImageSpec spec, ImageMemoryBuffer buffer) {
    checkNotNull(filename);
    checkNotNull(buffer);
    var pointer = buffer.getPointer();
    checkNotNull(pointer);
    long peer = openMem0(filename.getBytes(StandardCharsets.UTF_8), spec != null ? spec.handle : 0, pointer.getPeer(), buffer.getLength());
    if (peer == 0) {
      throw new ImageIOException(getLastError());
    }
    return new ImageInput(peer);
  }

  private static native long openMem0(byte[] filename, long spec, long ptr, long size);

  @SneakyThrows
  public void readImage(@Nonnull ByteBuffer buffer, long subimage, long miplevel) {
    checkNotNull(buffer);
    long ptr = Pointer.fromByteBuffer(buffer).getPeer();
    checkArgument(ptr != 0);
    if (!read_image0(handle, ptr, subimage, miplevel)) {
      throw new ImageIOException(getError());
    }
  }

  private native boolean read_image0(long handle, long ptr, long subimage, long miplevel);

  /**
   * Closes the reader but does not destroy the handle; the static close frees it.
   */
  public void close() throws ImageIOException {
      if (!close0(handle)) {
        throw new ImageIOException(getError());
      }
  }

  private native boolean close0(long handle);

  public String getFormatName() {
    return new String(format_name0(handle), StandardCharsets.UTF_8);
  }

  public native byte[] format_name0(long handle);

  public ImageSpec getSpec() {
    checkState(handle != 0);
    return new ImageSpec(spec0(handle));
  }

  private native long spec0(long handle);

  public String getError() {
    return new String(get_error0(handle), StandardCharsets.UTF_8);
  }

  public native byte[] get_error0(long handle);

  /**
   * Returns null so callers can write input = ImageInput.close(input); a null input or a zero
   * handle is ignored.
   */
  public static ImageInput close(ImageInput input) {
    if (input != null && input.handle != 0) {
      destroy0(input.handle);
    }
    return null;
  }

  public static native void destroy0(long handle);

  public static String getLastError() {
    return new String(get_error_static0(), StandardCharsets.UTF_8);
  }

  public native static byte[] get_error_static0();

  @Override
  public String toString() {
    return "ImageInput{" +
        "peer=" + "0x" + Long.toHexString(handle) +
        '}';
  }
}
