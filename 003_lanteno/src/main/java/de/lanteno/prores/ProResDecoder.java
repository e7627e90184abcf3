/*
 * JNI bindings for the native ProRes decoder, with enum and struct types matching its header. The
 * expected order is PROpenDecoder for a handle, PRDecodeFrame once per frame into a PRPixelBuffer,
 * then release to close the handle. PRBytesPerRowNeededInPixelBuffer gives the row stride the
 * buffer needs for the chosen width, format and downscale mode. The nested enums convert native
 * values to and from the media layer's DecodeResolution and PixelFormat.
 */
package de.lanteno.prores;

import de.lanteno.jni.BytePointer;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.NativeOnly;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.PlatformTargets;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.Struct;
import de.lanteno.jni.TypedPointer;
import de.lanteno.media.av.DecodeResolution;
import de.lanteno.media.av.FourCC;
import de.lanteno.media.av.PixelFormat;

@PlatformTargets(value = {
    @PlatformTarget(name = "stdbool.h"),
    @PlatformTarget(name = "ProResDecoder.h")
})
public class ProResDecoder extends ProResLibrary {

  @PlatformTargets(
          value = {@PlatformTarget(name = "stdbool.h"), @PlatformTarget(name = "ProResDecoder.h")})
  public static class PRDecoderRef extends TypedPointer<PRDecoderRef> {
    private PRDecoderRef(long peer) {
      super(peer, PRDecoderRef.class);
    }
  }

  @PlatformTargets(
    value = {@PlatformTarget(name = "stdbool.h"), @PlatformTarget(name = "ProResDecoder.h")})
  public static enum PRDownscaleMode implements IntEnum<PRDownscaleMode> {

    kPRFullSize,
    kPRHalfSize,
    kPRQuarterSize;

    @Override
    public native int value();

    public static PRDownscaleMode fromValue(int value) {
      return JNI.enumFromValue(value, PRDownscaleMode.values());
    }

    // All three constants have a case, so the null return is reached only by a constant added
    // without one.
    public DecodeResolution toDecodeResolution() {
      switch (this) {
        case kPRFullSize:
          return DecodeResolution.FULL;
        case kPRHalfSize:
          return DecodeResolution.HALF;
        case kPRQuarterSize:
          return DecodeResolution.QUARTER;
      }
      return null;
    }

    public static PRDownscaleMode fromDecodeResolution(DecodeResolution resolution) {
      // A switch on a null enum throws NullPointerException. A resolution with no case here
      // returns null.
      switch (resolution) {
        case FULL:
          return PRDownscaleMode.kPRFullSize;
        case HALF:
          return PRDownscaleMode.kPRHalfSize;
        case QUARTER:
          return PRDownscaleMode.kPRQuarterSize;
      }
      return null;
    }
  }

  @PlatformTargets(
    value = {@PlatformTarget(name = "stdbool.h"), @PlatformTarget(name = "ProResDecoder.h")})
  public static enum PRPixelFormat implements IntEnum<PRPixelFormat> {

    kPRFormat_2vuy,
    kPRFormat_v210,
    kPRFormat_v216,
    kPRFormat_y416,
    kPRFormat_r4fl,
    kPRFormat_R10k,
    kPRFormat_r210,
    kPRFormat_b64a;


    @Override
    public native int value();

    public static PRPixelFormat fromValue(int value) {
      return JNI.enumFromValue(value, PRPixelFormat.values());
    }

    public FourCC getFourCC() {
      // Reads the native integer as a four-character code.
      return FourCC.fromInt(value());
    }

    public PixelFormat toPixelFormat() {
      // Only four of the eight formats have a PixelFormat equivalent. R10k, r210, r4fl and v216
      // return null.
      switch (this) {
        case kPRFormat_2vuy:
          return PixelFormat.UYVY422;
        case kPRFormat_v210:
          return PixelFormat.V210;
        case kPRFormat_b64a:
          return PixelFormat.ARGB64BE;
        case kPRFormat_y416:
          return PixelFormat.AYUV64LE;
          }
      return null;
    }

    public static PRPixelFormat fromPixelFormat(PixelFormat pixelFormat) {
      // A null pixelFormat throws NullPointerException from the switch. Formats not listed return
      // null.
      switch (pixelFormat) {
        case UYVY422:
          return kPRFormat_2vuy;
        case V210:
          return kPRFormat_v210;
        case ARGB64BE:
          return kPRFormat_b64a;
        case AYUV64LE:
          return kPRFormat_y416;
        }
      return null;
    }
  }

  @PlatformTarget(name = "ProResDecoder.h")
  public static class PRPixelBuffer extends Struct<PRPixelBuffer> {

    public static final long SIZEOF = SIZEOF();

    /**
     * Retrieval constructor
     */
    protected PRPixelBuffer(long address) {
      super(address);
    }

    public native BytePointer baseAddr(); /* unsigned char* */

    public native void baseAddr(@NativeAlias(name = "unsigned char*") BytePointer value);

    public native int rowBytes();

    public native void rowBytes(@NativeAlias(name = "int") int value);

    public native PRPixelFormat format();

    public native void format(PRPixelFormat value);

    public native int width();

    public native void width(@NativeAlias(name = "int") int value);

    public native int height();

    public native void height(@NativeAlias(name = "int") int value);

    @NativeOnly
    private static native long SIZEOF();
  }

  /**
   * Returns the number of bytes per row needed in a pixel buffer for the given
   * width, pixel format and downscale mode.
   */
  public static native int PRBytesPerRowNeededInPixelBuffer(
          int width, PRPixelFormat pixelFormat, PRDownscaleMode downscaleMode);

  // Returns the handle that PRDecodeFrame and PRCloseDecoder take.
  public static native PRDecoderRef PROpenDecoder(int version, Pointer<?> reserved);

  public static native int PRDecodeFrame(
          PRDecoderRef decoder,
          @NativeAlias(name = "const void*") BytePointer encodedFrame,
          int encodedSize,
          Pointer<PRPixelBuffer> outputPixelBuffer,
          PRDownscaleMode downscaleMode,
          @NativeAlias(name = "bool") boolean wantHDR10Metadata);

  public static native void PRCloseDecoder(PRDecoderRef decoder);

  /**
   * Closes the decoder if it is open and returns null, so that callers can write
   *   refValue = release(refValue);
   */
  public static PRDecoderRef release(PRDecoderRef ref) {
    // A null reference or a zero peer is skipped, so releasing a reference that was already
    // cleared does nothing.
    if (ref != null && ref.getPeer() != 0) {
      PRCloseDecoder(ref);
    }
    return null;
  }
}
