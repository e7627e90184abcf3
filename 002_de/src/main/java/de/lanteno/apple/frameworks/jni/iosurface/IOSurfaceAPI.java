/*
 * Binds the IOSurface C API for shared pixel buffers and adds describe, which dumps a surface's
 * layout as text. IOSurfaceCreate makes a surface from a properties dictionary keyed by the
 * CFString keys cached in the static block, and the getters query it. CPU reads or writes are
 * bracketed between IOSurfaceLock and IOSurfaceUnlock using the lockReadOnly or lockAvoidSync
 * flags. The native library is loaded at the top of that static block, so every key and flag field
 * is filled in before any caller can see the class.
 */
package de.lanteno.apple.frameworks.jni.iosurface;

import de.lanteno.apple.frameworks.jni.corefoundation.CFDictionary$CFDictionaryRef;
import de.lanteno.apple.frameworks.jni.corefoundation.CFString$CFStringRef;
import de.lanteno.base.LineSeparators;
import de.lanteno.jni.Imports;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Labeled;
import de.lanteno.jni.NativeLibrary2;
import de.lanteno.jni.NativeLoader;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.Tagged;
import de.lanteno.media.codec.FourCc;
import de.lanteno.apple.frameworks.jni.corefoundation.CFBase$CFTypeRef;

@NativeLibrary2(library = "libAppleFrameworks")
@Imports(value = "IOSurface/IOSurfaceAPI.h")
public class IOSurfaceAPI extends NativeLoader {

  /**
   * The Create rule applies, so the caller owns the returned surface and must release it. The
   * dictionary typically gives the geometry, for example widthKey 1920, heightKey 1080 and
   * bytesPerElementKey 4 for a single-plane 32-bit surface.
   */
  public static native IOSurfaceRef IOSurfaceCreate(
      CFDictionary$CFDictionaryRef properties);

  /**
   * Returns a kern_return_t, which is 0 on success. The options combine lockReadOnly and
   * lockAvoidSync, and the surface's modification seed is written through seed, so comparing the
   * seed from one lock with the next shows whether the contents changed in between.
   */
  public static native int IOSurfaceLock(IOSurfaceRef surface, int options,
      @Labeled(value = "uint32_t*") IntPointer seed);
  /**
   * This must be called with the same options as the matching IOSurfaceLock.
   */
  public static native int IOSurfaceUnlock(IOSurfaceRef surface, int options,
      @Labeled(value = "uint32_t*") IntPointer seed);

  @Tagged
  private static native CFString$CFStringRef kIOSurfaceAllocSize();

  @Tagged
  private static native CFString$CFStringRef kIOSurfaceWidth();
  @Tagged
  private static native CFString$CFStringRef kIOSurfaceHeight();
  @Tagged
  private static native CFString$CFStringRef kIOSurfaceBytesPerRow();
  @Tagged
  private static native CFString$CFStringRef kIOSurfaceBytesPerElement();
  @Tagged
  private static native CFString$CFStringRef kIOSurfaceElementWidth();
  @Tagged
  private static native CFString$CFStringRef kIOSurfaceElementHeight();
  @Tagged
  private static native CFString$CFStringRef kIOSurfaceOffset();
  /**
   * For planar formats the properties dictionary holds an array under this key, with one
   * dictionary per plane keyed by the plane keys that follow.
   */
  @Tagged
  private static native CFString$CFStringRef kIOSurfacePlaneInfo();
  @Tagged
  private static native CFString$CFStringRef kIOSurfacePlaneWidth();
  @Tagged
  private static native CFString$CFStringRef kIOSurfacePlaneHeight();
  @Tagged
  private static native CFString$CFStringRef kIOSurfacePlaneBytesPerRow();
  @Tagged
  private static native CFString$CFStringRef kIOSurfacePlaneOffset();
  @Tagged
  private static native CFString$CFStringRef kIOSurfacePlaneSize();
  @Tagged
  private static native CFString$CFStringRef kIOSurfacePlaneBase();
  @Tagged
  private static native CFString$CFStringRef kIOSurfacePlaneBytesPerElement();
  @Tagged
  private static native CFString$CFStringRef kIOSurfacePlaneElementWidth();
  @Tagged
  private static native CFString$CFStringRef kIOSurfacePlaneElementHeight();
  @Tagged
  private static native CFString$CFStringRef kIOSurfaceCacheMode();
  @Tagged
  private static native CFString$CFStringRef kIOSurfacePixelFormat();
  /**
   * These two return plain int flag bits for the lock options rather than CFString keys.
   */
  @Tagged
  private static native int kIOSurfaceLockReadOnly();
  @Tagged
  private static native int kIOSurfaceLockAvoidSync();

  /**
   * Each field is filled once in the static block below and shared by every caller, and the fields
   * serve as dictionary keys for IOSurfaceCreate.
   */
  public static final CFString$CFStringRef allocSizeKey;
  public static final CFString$CFStringRef widthKey;
  public static final CFString$CFStringRef heightKey;
  public static final CFString$CFStringRef bytesPerRowKey;
  public static final CFString$CFStringRef bytesPerElementKey;
  public static final CFString$CFStringRef elementWidthKey;
  public static final CFString$CFStringRef elementHeightKey;
  public static final CFString$CFStringRef offsetKey;
  public static final CFString$CFStringRef planeInfoKey;
  public static final CFString$CFStringRef planeWidthKey;
  public static final CFString$CFStringRef planeHeightKey;
  public static final CFString$CFStringRef planeBytesPerRowKey;
  public static final CFString$CFStringRef planeOffsetKey;
  public static final CFString$CFStringRef planeSizeKey;
  public static final CFString$CFStringRef planeBaseKey;
  public static final CFString$CFStringRef planeBytesPerElementKey;
  public static final CFString$CFStringRef planeElementWidthKey;
  public static final CFString$CFStringRef planeElementHeightKey;
  public static final CFString$CFStringRef cacheModeKey;
  public static final CFString$CFStringRef pixelFormatKey;
  public static final int lockReadOnly;
  public static final int lockAvoidSync;

  static {
    // This call must stay first in the block, because every following assignment calls a native
    // method that needs the library loaded.
    load(IOSurfaceAPI.class);
    allocSizeKey = kIOSurfaceAllocSize();

    widthKey = kIOSurfaceWidth();
    heightKey = kIOSurfaceHeight();
    bytesPerRowKey = kIOSurfaceBytesPerRow();
    bytesPerElementKey = kIOSurfaceBytesPerElement();
    elementWidthKey = kIOSurfaceElementWidth();
    elementHeightKey = kIOSurfaceElementHeight();
    offsetKey = kIOSurfaceOffset();
    planeInfoKey = kIOSurfacePlaneInfo();
    planeWidthKey = kIOSurfacePlaneWidth();
    planeHeightKey = kIOSurfacePlaneHeight();
    planeBytesPerRowKey = kIOSurfacePlaneBytesPerRow();
    planeOffsetKey = kIOSurfacePlaneOffset();
    planeSizeKey = kIOSurfacePlaneSize();
    planeBaseKey = kIOSurfacePlaneBase();
    planeBytesPerElementKey = kIOSurfacePlaneBytesPerElement();
    planeElementWidthKey = kIOSurfacePlaneElementWidth();
    planeElementHeightKey = kIOSurfacePlaneElementHeight();
    cacheModeKey = kIOSurfaceCacheMode();
    pixelFormatKey = kIOSurfacePixelFormat();
    lockReadOnly = kIOSurfaceLockReadOnly();
    lockAvoidSync = kIOSurfaceLockAvoidSync();
  }

  public static native long IOSurfaceGetWidth(IOSurfaceRef surface);
  public static native long IOSurfaceGetHeight(IOSurfaceRef surface);
  public static native long IOSurfaceGetBytesPerElement(IOSurfaceRef surface);
  public static native long IOSurfaceGetBytesPerRow(IOSurfaceRef surface);
  public static native long IOSurfaceGetAllocSize(IOSurfaceRef surface);
  /**
   * This is the address of the surface's memory, and CPU access through it belongs between
   * IOSurfaceLock and IOSurfaceUnlock.
   */
  public static native Pointer<Void> IOSurfaceGetBaseAddress(IOSurfaceRef surface);

  public static native long IOSurfaceGetElementWidth(IOSurfaceRef surface);
  public static native long IOSurfaceGetElementHeight(IOSurfaceRef surface);
  /**
   * Returns the pixel format as a 32-bit four-character code packed into an int.
   */
  public static native int IOSurfaceGetPixelFormat(IOSurfaceRef surface);
  /**
   * This is zero for a non-planar surface, in which case describe prints no per-plane lines.
   */
  public static native long IOSurfaceGetPlaneCount(IOSurfaceRef surface);
  public static native long IOSurfaceGetWidthOfPlane(IOSurfaceRef surface,
      @Labeled(value = "size_t") long plane);
  public static native long IOSurfaceGetHeightOfPlane(IOSurfaceRef surface,
      @Labeled(value = "size_t") long plane);
  public static native long IOSurfaceGetBytesPerElementOfPlane(IOSurfaceRef surface,
      @Labeled(value = "size_t") long plane);
  public static native long IOSurfaceGetBytesPerRowOfPlane(IOSurfaceRef surface,
      @Labeled(value = "size_t") long plane);

  public static native Pointer<Void> IOSurfaceGetBaseAddressOfPlane(
      IOSurfaceRef surface, @Labeled(value = "size_t") long plane);

  public static native long IOSurfaceGetElementWidthOfPlane(IOSurfaceRef surface,
      @Labeled(value = "size_t") long plane);
  public static native long IOSurfaceGetElementHeightOfPlane(IOSurfaceRef surface,
      @Labeled(value = "size_t") long plane);

  /**
   * Builds a multi-line report with one "Name: value" line per getter, each ended by the platform
   * line separator, followed by per-plane lines and a closing dashed rule. For a single-plane
   * 1920x1080 surface with 4 bytes per element, BytesPerRow is at least 7680 (1920 × 4),
   * PlaneCount is 0, and the loop is skipped.
   */
  public static String describe(IOSurfaceRef surface) {
    final StringBuilder message = new StringBuilder();

    message.append("IOSurfaceToString:").append(LineSeparators.lineSeparator());
    message.append("Width: ").append(IOSurfaceGetWidth(surface)).append(LineSeparators.lineSeparator());
    message.append("Height: ").append(IOSurfaceGetHeight(surface)).append(LineSeparators.lineSeparator());
    message.append("BytesPerElement: ").append(IOSurfaceGetBytesPerElement(surface)).append(LineSeparators.lineSeparator());
    message.append("BytesPerRow: ").append(IOSurfaceGetBytesPerRow(surface)).append(LineSeparators.lineSeparator());
    message.append("AllocSize: ").append(IOSurfaceGetAllocSize(surface)).append(LineSeparators.lineSeparator());

    // A null pointer is printed as 0x0 and is not dereferenced; otherwise the raw peer address is
    // shown in hexadecimal.
    Pointer<Void> baseAddress = IOSurfaceGetBaseAddress(surface);
    String baseAddressStr = baseAddress != null
        ? "0x" + Long.toHexString(baseAddress.getPeer()) : "0x0";
    message.append("BaseAddress: ").append(baseAddressStr).append(LineSeparators.lineSeparator());

    message.append("ElementWidth: ").append(IOSurfaceGetElementWidth(surface)).append(LineSeparators.lineSeparator());
    message.append("ElementHeight: ").append(IOSurfaceGetElementHeight(surface)).append(LineSeparators.lineSeparator());

    // The numeric format is printed next to FourCc.format's text for the same value.
    int pixelFormat = IOSurfaceGetPixelFormat(surface);
    message.append("PixelFormat: ").append(pixelFormat)
        .append(" ('" + FourCc.format(pixelFormat) + "')").append(LineSeparators.lineSeparator());

    long planeCount = IOSurfaceGetPlaneCount(surface);
    message.append("PlaneCount: ").append(planeCount).append(LineSeparators.lineSeparator());

    // The int counter is widened to long both for the comparison with planeCount and for the
    // size_t plane argument, and planes are numbered from 0.
    for (int plane = 0; plane < planeCount; plane++) {
      message.append("WidthOfPlane" + plane + ": ")
          .append(IOSurfaceGetWidthOfPlane(surface, plane)).append(LineSeparators.lineSeparator());
      message.append("HeightOfPlane" + plane + ": ")
          .append(IOSurfaceGetHeightOfPlane(surface, plane)).append(LineSeparators.lineSeparator());
      message.append("BytesPerElementOfPlane" + plane + ": ")
          .append(IOSurfaceGetBytesPerElementOfPlane(surface, plane)).append(LineSeparators.lineSeparator());
      message.append("BytesPerRowOfPlane" + plane + ": ")
          .append(IOSurfaceGetBytesPerRowOfPlane(surface, plane)).append(LineSeparators.lineSeparator());

      Pointer<Void> planeBaseAddress = IOSurfaceGetBaseAddressOfPlane(surface, plane);
      String planeBaseAddressStr = planeBaseAddress != null
          ? "0x" + Long.toHexString(planeBaseAddress.getPeer()) : "0x0";
      message.append("BaseAddressOfPlane: ").append(planeBaseAddressStr).append(LineSeparators.lineSeparator());

      message.append("ElementWidthOfPlane" + plane + ": ")
          .append(IOSurfaceGetElementWidthOfPlane(surface, plane)).append(LineSeparators.lineSeparator());
      message.append("ElementHeightOfPlane" + plane + ": ")
          .append(IOSurfaceGetElementHeightOfPlane(surface, plane)).append(LineSeparators.lineSeparator());
    }

    message.append("-----------------------------------------").append(LineSeparators.lineSeparator());

    return message.toString();
  }

  /**
   * Increment and decrement calls must be paired. IOSurfaceGetUseCount reads the current count,
   * and IOSurfaceIsInUse reports whether any process is using the surface.
   */
  public static native void IOSurfaceIncrementUseCount(IOSurfaceRef surface);
  public static native void IOSurfaceDecrementUseCount(IOSurfaceRef surface);
  public static native int IOSurfaceGetUseCount(IOSurfaceRef surface);
  public static native boolean IOSurfaceIsInUse(IOSurfaceRef surface);

  @Imports(value = "IOSurface/IOSurfaceAPI.h")
  public static class IOSurfaceRef extends CFBase$CFTypeRef<IOSurfaceRef> {
    /**
     * The constructor is private, so Java code outside this class cannot wrap a raw address as a
     * surface, and TYPE is passed to the superclass together with the peer.
     */
    private IOSurfaceRef(long peer) {
      super(peer, TYPE);
    }

    private static final Class<IOSurfaceRef> TYPE
        = IOSurfaceRef.class;
  }
}
