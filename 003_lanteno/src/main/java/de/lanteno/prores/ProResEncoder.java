/*
 * JNI bindings for the native ProRes encoder, with Java helpers that manage native out-parameters.
 * A caller opens an encoder with PROpenEncoder and fills PREncodingParams and PRSourceFrame
 * structs. It then calls encodeFrame for each frame with a buffer whose capacity can come from the
 * frame-size queries, and closes the encoder with release. The helpers allocate native integers
 * for out-values and free them in finally blocks, so no native memory is left behind when a call
 * fails.
 */
package de.lanteno.prores;

import de.lanteno.jni.IntPointer;
import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.PlatformTargets;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.TypedPointer;

@PlatformTargets(value = {
    @PlatformTarget(name = "stdbool.h"),
    @PlatformTarget(name = "ProResEncoder.h")
})
public class ProResEncoder extends ProResLibrary {

  public ProResEncoder() {
  }

  /**
   * Reference address for native encoder struct
   */
  @PlatformTargets(
          value = {@PlatformTarget(name = "stdbool.h"), @PlatformTarget(name = "ProResEncoder.h")})
  public static class PREncoderRef extends TypedPointer<PREncoderRef> {
    private PREncoderRef(long peer) {
      super(peer, PREncoderRef.class);
    }
  }

  public static native PREncoderRef PROpenEncoder(int version, Pointer<?> options);

  /**
   * Retrieves the compressed frame sizes for a given ProRes format, alpha flag and frame dimensions.
   * passing null for compressedFrameSizeOut1 or compressedFrameSizeOut2 is allowed for unneeded values.
   */
  public static native void PRGetCompressedFrameSize(
          @NativeAlias(name = "PRCodecType") int prCodecType,
          @NativeAlias(name = "bool") boolean keepAlpha,
          int width,
          int height,
          IntPointer compressedFrameSizeOut1,
          IntPointer compressedFrameSizeOut2);

  // Asks only for the second size: a null first pointer tells the native call to skip it.
  public static int queryFrameSizeSecondOutput(int prCodecType, boolean hasAlpha, int width, int height) {
    IntPointer secondSize = IntPointer.allocate();
    try {
      PRGetCompressedFrameSize(prCodecType, hasAlpha, width, height, null, secondSize);
      return secondSize.getInt();
    } finally {
      STDLib.release(secondSize);
    }
  }

  // Same as the second-size query, but fills only the first out-parameter.
  public static int queryFrameSizeFirstOutput(int prCodecType, boolean hasAlpha, int width, int height) {
    IntPointer firstSize = IntPointer.allocate();
    try {
      PRGetCompressedFrameSize(prCodecType, hasAlpha, width, height, firstSize, null);
      return firstSize.getInt();
    } finally {
      STDLib.release(firstSize);
    }
  }

  // encoding of one video frame
  private static native int PREncodeFrame(
          PREncoderRef encoder,
          @NativeAlias(name = "const PREncodingParams*") Pointer<PREncodingParams> encodingParams,
          @NativeAlias(name = "const PRSourceFrame*") Pointer<PRSourceFrame> sourceFrame,
          @NativeAlias(name = "void*") Pointer<?> encodedFrameBuffer,
          int encodedFrameBufferCapacity,
          IntPointer encodedFrameSize,
          @NativeAlias(name = "bool*") IntPointer keyFrameOutPtr
          );

  // Immutable outcome of one encoded frame: the bytes written to the output buffer and whether the
  // frame is a key frame.
  public static class EncodeResult {
    public final int size;
    public final boolean keyFrame;
    private EncodeResult(int size, boolean keyFrame) {
      this.size = size;
      this.keyFrame = keyFrame;
    }
  }

  public static EncodeResult encodeFrame(
    PREncoderRef encoder,
    Pointer<PREncodingParams>  encodingParams,
    Pointer<PRSourceFrame> sourceFrame,
    Pointer<?> encodedFrameBuffer,
    int encodedFrameBufferCapacity) {
    IntPointer encodedSize = IntPointer.allocate();
    IntPointer keyFrameOut = IntPointer.allocate();
    try {
      int result = PREncodeFrame(encoder, encodingParams, sourceFrame, encodedFrameBuffer, encodedFrameBufferCapacity, encodedSize,
          keyFrameOut);
      // Any nonzero native status becomes an IllegalStateException carrying that code, so a
      // returned result always comes from a call that reported success.
      if (result != 0) {
        throw new IllegalStateException("PREncodeFrame failed with error code: " + result);
      }
      // The native bool is read through an int-sized pointer, and any nonzero value counts as
      // true.
      return new EncodeResult(encodedSize.getInt(), keyFrameOut.getInt() != 0);
    } finally {
      STDLib.release(encodedSize);
      STDLib.release(keyFrameOut);
    }
  }

  public static native void PRCloseEncoder(PREncoderRef encoder);

  public static PREncoderRef release(PREncoderRef ref) {
    // Closes only a live handle and always returns null, so callers can clear their field in one
    // assignment.
    if (ref != null && ref.getPeer() != 0) {
      PRCloseEncoder(ref);
    }
    return null;
  }

}
