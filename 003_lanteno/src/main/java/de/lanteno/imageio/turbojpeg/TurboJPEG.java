/*
 * Wraps libjpeg-turbo's native compressor and decompressor in static methods that take direct
 * ByteBuffers and an opaque handle. A caller gets a handle from initDecompressor or
 * initCompressor, passes it to readHeader, decompress or compress, and ends with destroy. The
 * enums travel to native code as their ordinals, and each native int result goes through
 * TurboJpegException.checkResult. Temporary out-parameters are allocated natively and released in
 * finally blocks, while the JPEG memory returned by compress stays allocated until the caller
 * passes it to free.
 */
package de.lanteno.imageio.turbojpeg;

import com.google.common.base.Preconditions;

import de.lanteno.imageio.ImageIO;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.LongPointer;
import de.lanteno.jni.PPointer;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.TypedPointer;

import jakarta.annotation.Nonnull;

import java.nio.ByteBuffer;

/**
 * JPEG decompressor and compressor based on libjpeg-turbo.
 */
public class TurboJPEG extends ImageIO {

  /**
   * Typed wrapper around the native handle address; only this class can create one, from a nonzero
   * address returned by an init method.
   */
  public static class tjhandle extends TypedPointer<tjhandle> {

    private tjhandle(long peer) {
      super(peer, tjhandle.class);
    }

  }

  /**
   * Constants are read back by ordinal in fromIndex and sent to native code as ordinal(), so their
   * declaration order is the native numbering and must not be changed.
   */
  public enum ChromaSubsampling {
    TJSAMP_444,
    TJSAMP_422,
    TJSAMP_420,
    TJSAMP_GRAY,
    TJSAMP_440,
    TJSAMP_411;

    /**
     * Linear search by ordinal; an out-of-range value such as 6 throws IllegalArgumentException
     * instead of returning null.
     */
    private static ChromaSubsampling fromIndex(int index) {
      for (ChromaSubsampling value : ChromaSubsampling.values()) {
        if (value.ordinal() == index) {
          return value;
        }
      }
      throw new IllegalArgumentException("Unsupported value: " + index);
    }

  }

  /**
   * As with ChromaSubsampling, the declaration order is the native numbering, decoded by ordinal
   * in fromIndex.
   */
  public enum ColorSpace {
    TJCS_RGB,
    TJCS_YCbCr,
    TJCS_GRAY,
    TJCS_CMYK,
    TJCS_YCCK;

    private static ColorSpace fromIndex(int index) {
      for (ColorSpace value : ColorSpace.values()) {
        if (value.ordinal() == index) {
          return value;
        }
      }
      throw new IllegalArgumentException("Unsupported value: " + index);
    }

  }

  /**
   * Passed to native code as ordinal(), so TJPF_RGB is 0 and TJPF_UNKNOWN is 12; the declaration
   * order has to match the native numbering.
   */
  public enum PixelFormat {
    TJPF_RGB,
    TJPF_BGR,
    TJPF_RGBX,
    TJPF_BGRX,
    TJPF_XBGR,
    TJPF_XRGB,
    TJPF_GRAY,
    TJPF_RGBA,
    TJPF_BGRA,
    TJPF_ABGR,
    TJPF_ARGB,
    TJPF_CMYK,
    TJPF_UNKNOWN;

    /**
     * Only four media formats have a counterpart here; every other value throws
     * IllegalArgumentException.
     */
    public static PixelFormat fromAvPixelFormat(de.lanteno.media.av.PixelFormat avPixelFormat) {
      switch (avPixelFormat) {
        case RGB24:
          return PixelFormat.TJPF_RGB;
        case RGBA:
          return PixelFormat.TJPF_RGBA;
        case BGR24:
          return PixelFormat.TJPF_BGR;
        case BGRA:
          return PixelFormat.TJPF_BGRA;
        default:
          throw new IllegalArgumentException("No conversion for pixel format: " + avPixelFormat);
      }
    }

  }

  /**
   * Immutable result of readHeader, holding the decoded dimensions and the subsampling and color
   * space mapped from their native integers.
   */
  public static class HeaderInfo {

    public final int width;
    public final int height;
    public final ChromaSubsampling subsampling;
    public final ColorSpace colorSpace;

    private HeaderInfo(int width, int height, ChromaSubsampling subsampling, ColorSpace colorSpace) {
      this.width = width;
      this.height = height;
      this.subsampling = subsampling;
      this.colorSpace = colorSpace;
    }

  }

  /*
     * Decompression.
     */

  public static tjhandle initDecompressor() {
    // A zero address from native init means no instance was created, so it becomes an exception
    // rather than a handle with peer 0, which the other methods reject.
    long handle = tjInitDecompress0();
    if (handle == 0) {
      throw new TurboJpegException();
    }
    return new tjhandle(handle);
  }

  private static native long tjInitDecompress0();

  /*
     * Compression.
     */

  public static tjhandle initCompressor() {
    long handle = tjInitCompress0();
    if (handle == 0) {
      throw new TurboJpegException();
    }
    return new tjhandle(handle);
  }

  private static native long tjInitCompress0();

  @Nonnull
  public static HeaderInfo readHeader(
          @Nonnull tjhandle handle,
          @Nonnull ByteBuffer jpeg) {
    // Both checks throw IllegalArgumentException; a heap buffer is rejected because only a direct
    // buffer has a native address to pass.
    Preconditions.checkArgument(handle != null && handle.getPeer() != 0);
    Preconditions.checkArgument(jpeg != null && jpeg.isDirect());
    long jpegAddress = Pointer.fromByteBuffer(jpeg).getPeer();
    // The buffer's limit, not remaining(), is passed as the JPEG length, so a buffer with limit
    // 5000 hands over 5000 as the size.
    long jpegSize = jpeg.limit();
    // Each out-parameter is one zeroed native int cell whose address the native call writes into.
    IntPointer widthPointer = IntPointer.allocate();
    IntPointer heightPointer = IntPointer.allocate();
    IntPointer subsamplingPointer = IntPointer.allocate();
    IntPointer colorSpacePointer = IntPointer.allocate();
    try {
      int result = tjDecompressHeader30(
              handle.getPeer(),
              jpegAddress, jpegSize,
              widthPointer.getPeer(),
              heightPointer.getPeer(),
              subsamplingPointer.getPeer(),
              colorSpacePointer.getPeer());
      // Throws before any cell is read when the native parser reports -1.
      TurboJpegException.checkResult(result);
      // fromIndex can still throw for a value outside the enums; the finally block releases the
      // four cells on that path too.
      return new HeaderInfo(
              widthPointer.getInt(),
              heightPointer.getInt(),
              ChromaSubsampling.fromIndex(subsamplingPointer.getInt()),
              ColorSpace.fromIndex(colorSpacePointer.getInt()));
    } finally {
      // Runs on success and on every exception, so the cells never outlive the call.
      STDLib.release(widthPointer);
      STDLib.release(heightPointer);
      STDLib.release(subsamplingPointer);
      STDLib.release(colorSpacePointer);
    }
  }

  private static native int tjDecompressHeader30(
          long handle,
          long jpeg, long jpegSize,
          long width, long height, long subamp, long colorspace);

  public static void decompress(
          @Nonnull tjhandle handle,
          @Nonnull ByteBuffer jpeg,
          @Nonnull ByteBuffer dst,
          int width,
          int pitch,
          int height,
          @Nonnull PixelFormat pixelFormat,
          int flags) {
    // Only the handle, buffers and format are validated; width, pitch, height and flags go to
    // native code unchanged.
    Preconditions.checkArgument(handle != null && handle.getPeer() != 0);
    Preconditions.checkArgument(jpeg != null && jpeg.isDirect());
    Preconditions.checkArgument(dst != null && dst.isDirect());
    Preconditions.checkArgument(pixelFormat != null);
    // Pixels are written straight into dst's native memory; nothing comes back besides the checked
    // status.
    int result = tjDecompress20(
            handle.getPeer(),
            Pointer.fromByteBuffer(jpeg).getPeer(),
            jpeg.limit(),
            Pointer.fromByteBuffer(dst).getPeer(),
            width,
            pitch,
            height,
            pixelFormat.ordinal(),
            flags);
    TurboJpegException.checkResult(result);
  }

  private static native int tjDecompress20(
          long handle,
          long jpegBuf,
          long jpegSize,
          long dstBuf,
          int width,
          int pitch,
          int height,
          int pixelFormat,
          int flags);

  public static ByteBuffer compress(
          @Nonnull tjhandle handle,
          @Nonnull ByteBuffer src,
          int width,
          int pitch,
          int height,
          @Nonnull PixelFormat pixelFormat,
          @Nonnull ChromaSubsampling subsampling,
          int quality,
          int flags) {
    // Unlike decompress, pixelFormat and subsampling are not null-checked here, so a null fails
    // with a NullPointerException at ordinal().
    Preconditions.checkArgument(handle != null && handle.getPeer() != 0);
    Preconditions.checkArgument(src != null && src.isDirect());
    // jpegPointer is a native pointer-sized cell that receives the address of the JPEG buffer
    // allocated by the native compressor; sizePointer receives its length in bytes.
    PPointer<Byte> jpegPointer = PPointer.allocate(Byte.class);
    LongPointer sizePointer = LongPointer.allocate();
    try {
      int result = tjCompress2(
              handle.getPeer(),
              Pointer.fromByteBuffer(src).getPeer(),
              width,
              pitch,
              height, pixelFormat.ordinal(),
              jpegPointer.getPeer(),
              sizePointer.getPeer(),
              subsampling.ordinal(),
              quality,
              flags);
      TurboJpegException.checkResult(result);
      // The result views the native JPEG memory for exactly the reported size; only the two
      // out-parameter cells are released below, so the JPEG memory itself stays with the caller,
      // who hands it to free.
      return jpegPointer.getPointer().asByteBuffer(sizePointer.readValue());
    } finally {
      STDLib.release(jpegPointer);
      STDLib.release(sizePointer);
    }
  }

  private static native int tjCompress2(
          long handle,
          long srcBuf,
          int width,
          int pitch,
          int height,
          int pixelFormat,
          long jpegBuf,
          long jpegSize,
          int jpegSubsamp,
          int jpegQual,
          int flags);

  /**
   * Releases the native memory behind a buffer returned by compress; a buffer with no native
   * address fails the precondition.
   */
  public static void free(ByteBuffer buffer) {
    Preconditions.checkArgument(Pointer.fromByteBuffer(buffer).getPeer() != 0);
    tjFree(Pointer.fromByteBuffer(buffer).getPeer());
  }

  private static native int tjFree(
          long buffer);

  /**
   * Throws if the handle's peer is already zero or if native destruction reports -1; the handle
   * keeps its peer afterwards, so it must not be passed to any method again.
   */
  public static void destroy(tjhandle handle) {
    long peer = handle.getPeer();
    Preconditions.checkArgument(peer != 0);
    TurboJpegException.checkResult(tjDestroy0(peer));
  }

  private static native int tjDestroy0(long handle);

}
