/*
 * Writes images through a native writer handle, either to a named file or into an IOMemOutput. The
 * call order is create or createInMemory, then open with an ImageSpec, then writeImage, then
 * close. For memory output, close runs update on the IOMemOutput so its size and data become
 * readable. Create failures use the static last error; later failures use the instance error.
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

public class ImageOutput extends ImageIO {

  private long handle;
  private final IOMemOutput memoryOutput;

  private ImageOutput(long peer,
                      IOMemOutput output) {
    this.handle = peer;
    this.memoryOutput = output;
  }

  public static ImageOutput create(@Nonnull String filename) throws ImageIOException {
    long peer = create0(filename.getBytes(StandardCharsets.UTF_8));
    if (peer == 0) {
      throw new ImageIOException(getLastError());
    }
    return new ImageOutput(peer, null);
  }

  private native static long create0(byte[] filename);

  /**
   * Hands the IOMemOutput's native vector to the writer and keeps the IOMemOutput so that close
   * can refresh it.
   */
  public static ImageOutput createInMemory(@Nonnull String filename, IOMemOutput output) throws ImageIOException {
    long peer = createMem0(filename.getBytes(StandardCharsets.UTF_8), output.vector);
    if (peer == 0) {
      throw new ImageIOException(getLastError());
    }
    return new ImageOutput(peer, output);
  }

    private native static long createMem0(byte[] filename, long vector);

  @SneakyThrows
  public void open(String filename, ImageSpec spec) {
    if (!open0(handle, filename.getBytes(StandardCharsets.UTF_8), spec.peer)) {
      throw new ImageIOException(getError());
    }
  }

  private native boolean open0(long handle, byte[] filename, long spec);

  /**
   * Builds a pseudo-filename from the format name, so a writer whose format name is png opens
   * "<IOMemOutput>.png"; it is allowed only when the writer was created in memory.
   */
  public void open(ImageSpec spec) {
    checkState(this.memoryOutput != null, "ImageOutput must be created with IOMemOutput when writing to memory");
    open("<IOMemOutput>." + getFormatName(), spec);
  }

  @SneakyThrows
  public void writeImage(@Nonnull ByteBuffer buffer) {
    checkNotNull(buffer);
    long ptr = Pointer.fromByteBuffer(buffer).getPeer();
    checkArgument(ptr != 0);
    if (!write_image0(handle, ptr)) {
      throw new ImageIOException(getError());
    }
  }

  @SneakyThrows
  public void writeImage(@Nonnull ByteBuffer buffer, int stride) {
    checkNotNull(buffer);
    long p = Pointer.fromByteBuffer(buffer).getPeer();
    checkArgument(p != 0);
    if (!write_image(handle, p, stride)) {
      throw new ImageIOException(getError());
    }
  }

  private native boolean write_image0(long handle, long ptr);
  private native boolean write_image(long handle, long ptr, int stride);

  /**
   * A zero handle returns at once. update runs only after a successful native close, so a failed
   * close leaves the IOMemOutput cells unchanged.
   */
  public void close() throws ImageIOException {
    if (handle == 0) {
      return;
    }
    if (!close0(handle)) {
      throw new ImageIOException(getError());
    }
    if (memoryOutput != null) {
      memoryOutput.update();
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
   * Closes, destroys and zeroes the handle, so a second call does nothing; it returns null for the
   * idiom out = ImageOutput.close(out). If the close throws, destroy0 is skipped and the handle
   * keeps its value.
   */
  public static ImageOutput close(ImageOutput oo) throws ImageIOException {
    if (oo != null && oo.handle != 0) {
      oo.close();
      destroy0(oo.handle);
      oo.handle = 0;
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
    return "ImageOutput{" +
        "peer=" + "0x" + Long.toHexString(handle) +
        '}';
  }
}
