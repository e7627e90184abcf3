/*
 * Exposes IOSurface functions to Java as static native methods, wraps native surface handles in
 * IOSurfaceRef, and fetches the framework's property keys and lock flags once during class
 * initialization. A surface is created through IOSurfaceCreate from a dictionary built with the
 * key fields. CPU work on its pixels through IOSurfaceGetBaseAddress sits between IOSurfaceLock
 * and IOSurfaceUnlock, with the lock flags passed as options. describeSurface is the only logic
 * written in Java: it queries the size, address and plane getters and formats the results into a
 * text report.
 */
package de.lanteno.apple.frameworks.jni.iosurface;

import de.lanteno.apple.frameworks.jni.corefoundation.CFBase;
import de.lanteno.apple.frameworks.jni.corefoundation.CFDictionary;
import de.lanteno.apple.frameworks.jni.corefoundation.CFString;
import de.lanteno.base.TextUtils;
import de.lanteno.jni.IntPointer;
import de.lanteno.jni.Library;
import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.NativeFunction;
import de.lanteno.jni.NativeLibrary2;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.media.av.FourCC;

/**
 * Binds to the native library named AppleFrameworks; PlatformTarget names the C header these
 * declarations follow.
 */
@NativeLibrary2(name = "AppleFrameworks")
@PlatformTarget(name = "IOSurface/IOSurfaceAPI.h")
public class IOSurfaceAPI extends Library
{
  static
  {
    // Loads before the key fields below, whose initializers call the native getters.
    loadLibraries(IOSurfaceAPI.class);
  }

  /**
   * Typed handle for a native IOSurface. The private constructor takes the raw pointer value
   * (peer) and hands its own class to the CFTypeRef base, so Java callers cannot build one from an
   * arbitrary number.
   */
  @PlatformTarget(name = "IOSurface/IOSurfaceAPI.h")
  public static class IOSurfaceRef extends CFBase.CFTypeRef<IOSurfaceRef>
  {
    private IOSurfaceRef (final long peer)
    {
      super(peer, IOSurfaceRef.class);
    }
  }

  /**
   * Creates a surface from a properties dictionary keyed by the CFString fields below, such as
   * width, height, bytesPerElement and pixelFormat; as a Create function, its result is owned by
   * the caller under Core Foundation rules.
   */
  public static native IOSurfaceRef IOSurfaceCreate(CFDictionary.CFDictionaryRef properties);

  /**
   * Returns the native kern_return_t status as an int, zero on success; options takes lockReadOnly
   * and lockAvoidSync, and seed receives the surface's current seed value.
   */
  public static native int IOSurfaceLock(IOSurfaceRef buffer, int options, @NativeAlias(name = "uint32_t*") IntPointer seed);

  /**
   * Ends the access that IOSurfaceLock started, and should be passed the same options that were
   * used for the lock.
   */
  public static native int IOSurfaceUnlock(IOSurfaceRef buffer, int options, @NativeAlias(name = "uint32_t*") IntPointer seed);

  /**
   * The size getters here and below return native size_t values carried in a Java long.
   */
  public static native long IOSurfaceGetWidth(IOSurfaceRef buffer);

  public static native long IOSurfaceGetHeight(IOSurfaceRef buffer);

  public static native long IOSurfaceGetBytesPerElement(IOSurfaceRef buffer);

  public static native long IOSurfaceGetBytesPerRow(IOSurfaceRef buffer);

  public static native long IOSurfaceGetAllocSize(IOSurfaceRef buffer);

  /**
   * The address is meaningful for CPU reads and writes only while the surface is locked.
   */
  public static native Pointer<Void> IOSurfaceGetBaseAddress(IOSurfaceRef buffer);

  public static native long IOSurfaceGetElementWidth(IOSurfaceRef buffer);

  public static native long IOSurfaceGetElementHeight(IOSurfaceRef buffer);

  /**
   * Returns the OSType pixel format, a 32-bit four-character code held in an int.
   */
  public static native int IOSurfaceGetPixelFormat(IOSurfaceRef buffer);

  /**
   * Zero for a non-planar surface; planar formats report one entry per plane, and the OfPlane
   * getters below index those planes from 0.
   */
  public static native long IOSurfaceGetPlaneCount(IOSurfaceRef buffer);

  public static native long IOSurfaceGetWidthOfPlane(IOSurfaceRef buffer, @NativeAlias(name = "size_t") long planeIndex);

  public static native long IOSurfaceGetHeightOfPlane(IOSurfaceRef buffer, @NativeAlias(name = "size_t") long planeIndex);

  public static native long IOSurfaceGetBytesPerElementOfPlane(IOSurfaceRef buffer, @NativeAlias(name = "size_t") long planeIndex);

  public static native long IOSurfaceGetBytesPerRowOfPlane(IOSurfaceRef buffer, @NativeAlias(name = "size_t") long planeIndex);

  public static native Pointer<?> IOSurfaceGetBaseAddressOfPlane(IOSurfaceRef buffer, @NativeAlias(name = "size_t") long planeIndex);

  public static native long IOSurfaceGetElementWidthOfPlane(IOSurfaceRef buffer, @NativeAlias(name = "size_t") long planeIndex);

  public static native long IOSurfaceGetElementHeightOfPlane(IOSurfaceRef buffer, @NativeAlias(name = "size_t") long planeIndex);

  /**
   * Builds a multi-line report by calling the getters live on the given surface, one "Name: value"
   * line each, then adds the per-plane block and a dashed closing line; nothing is cached, so each
   * call reflects the surface's current state.
   */
  public static String describeSurface(final IOSurfaceRef surface)
  {
    StringBuilder dsc = new StringBuilder("IOSurfaceToString:");
    dsc.append(TextUtils.getLineSeparator());
    dsc.append("Width: ").append(IOSurfaceAPI.IOSurfaceGetWidth(surface));
    dsc.append(TextUtils.getLineSeparator());
    dsc.append("Height: ").append(IOSurfaceAPI.IOSurfaceGetHeight(surface));
    dsc.append(TextUtils.getLineSeparator());
    dsc.append("BytesPerElement: ").append(IOSurfaceAPI.IOSurfaceGetBytesPerElement(surface));
    dsc.append(TextUtils.getLineSeparator());
    dsc.append("BytesPerRow: ").append(IOSurfaceAPI.IOSurfaceGetBytesPerRow(surface));
    dsc.append(TextUtils.getLineSeparator());
    dsc.append("AllocSize: ").append(IOSurfaceAPI.IOSurfaceGetAllocSize(surface));
    dsc.append(TextUtils.getLineSeparator());
    Pointer<Void> baseAddr = IOSurfaceAPI.IOSurfaceGetBaseAddress(surface);
    // A null pointer prints as 0x0. Long.toHexString formats the peer as unsigned, so a peer of
    // 4096 prints as 0x1000, and an address with the sign bit set still prints as positive hex.
    dsc.append("BaseAddress: ").append(baseAddr != null ? "0x" + Long.toHexString(baseAddr.getPeer()) : "0x0");
    dsc.append(TextUtils.getLineSeparator());
    dsc.append("ElementWidth: ").append(IOSurfaceAPI.IOSurfaceGetElementWidth(surface));
    dsc.append(TextUtils.getLineSeparator());
    dsc.append("ElementHeight: ").append(IOSurfaceAPI.IOSurfaceGetElementHeight(surface));
    dsc.append(TextUtils.getLineSeparator());
    int pixelFormat = IOSurfaceAPI.IOSurfaceGetPixelFormat(surface);
    // Prints the format twice: as a decimal int and, in quotes, through FourCC.toFourCcString.
    dsc.append("PixelFormat: ").append(pixelFormat).append(" ('" + FourCC.toFourCcString(pixelFormat) + "')");
    dsc.append(TextUtils.getLineSeparator());

    long planeCount = IOSurfaceAPI.IOSurfaceGetPlaneCount(surface);
    dsc.append("PlaneCount: ").append(planeCount);
    dsc.append(TextUtils.getLineSeparator());
    // The int index is compared with the long count and widened to long for each planeIndex
    // argument. With planeCount 2 the block runs for suffixes 0 and 1; with 0 it adds nothing.
    for (int i = 0; i < planeCount; ++i)
    {
      dsc.append("WidthOfPlane" + i + ": ").append(IOSurfaceAPI.IOSurfaceGetWidthOfPlane(surface, i));
      dsc.append(TextUtils.getLineSeparator());
      dsc.append("HeightOfPlane" + i + ": ").append(IOSurfaceAPI.IOSurfaceGetHeightOfPlane(surface, i));
      dsc.append(TextUtils.getLineSeparator());
      dsc.append("BytesPerElementOfPlane" + i + ": ").append(IOSurfaceAPI.IOSurfaceGetBytesPerElementOfPlane(surface, i));
      dsc.append(TextUtils.getLineSeparator());
      dsc.append("BytesPerRowOfPlane" + i + ": ").append(IOSurfaceAPI.IOSurfaceGetBytesPerRowOfPlane(surface, i));
      dsc.append(TextUtils.getLineSeparator());
      Pointer<?> baseAddrOfPlane = IOSurfaceAPI.IOSurfaceGetBaseAddressOfPlane(surface, i);
      dsc.append("BaseAddressOfPlane: ").append(baseAddrOfPlane != null ? "0x" + Long.toHexString(baseAddrOfPlane.getPeer()) : "0x0");
      dsc.append(TextUtils.getLineSeparator());
      dsc.append("ElementWidthOfPlane" + i + ": ").append(IOSurfaceAPI.IOSurfaceGetElementWidthOfPlane(surface, i));
      dsc.append(TextUtils.getLineSeparator());
      dsc.append("ElementHeightOfPlane" + i + ": ").append(IOSurfaceAPI.IOSurfaceGetElementHeightOfPlane(surface, i));
      dsc.append(TextUtils.getLineSeparator());
    }
    // The dashed line closes the report, so several reports appended one after another stay apart.
    dsc.append("-----------------------------------------").append(TextUtils.getLineSeparator());
    return dsc.toString();
  }

  /**
   * These calls adjust the surface's use count. IOSurfaceGetUseCount reads that count, and
   * IOSurfaceIsInUse reports whether it is nonzero.
   */
  public static native void IOSurfaceIncrementUseCount(IOSurfaceRef buffer);

  public static native void IOSurfaceDecrementUseCount(IOSurfaceRef buffer);

  public static native int IOSurfaceGetUseCount(IOSurfaceRef buffer);

  public static native boolean IOSurfaceIsInUse(IOSurfaceRef buffer);



  /**
   * Each key is read once during class initialization by its private native getter. It is then
   * shared through a public final field and serves as a key in the dictionary passed to
   * IOSurfaceCreate.
   */
  @NativeFunction
  private static native CFString.CFStringRef kIOSurfaceAllocSize();
  public static final CFString.CFStringRef allocSize = kIOSurfaceAllocSize();

  @NativeFunction
  private static native CFString.CFStringRef kIOSurfaceWidth();
  public static final CFString.CFStringRef width = kIOSurfaceWidth();

  @NativeFunction
  private static native CFString.CFStringRef kIOSurfaceHeight();
  public static final CFString.CFStringRef height = kIOSurfaceHeight();

  @NativeFunction
  private static native CFString.CFStringRef kIOSurfaceBytesPerRow();
  public static final CFString.CFStringRef bytesPerRow = kIOSurfaceBytesPerRow();

  @NativeFunction
  private static native CFString.CFStringRef kIOSurfaceBytesPerElement();
  public static final CFString.CFStringRef bytesPerElement = kIOSurfaceBytesPerElement();

  @NativeFunction
  private static native CFString.CFStringRef kIOSurfaceElementWidth();
  public static final CFString.CFStringRef elementWidth = kIOSurfaceElementWidth();

  @NativeFunction
  private static native CFString.CFStringRef kIOSurfaceElementHeight();
  public static final CFString.CFStringRef elementHeight = kIOSurfaceElementHeight();

  @NativeFunction
  private static native CFString.CFStringRef kIOSurfaceOffset();
  public static final CFString.CFStringRef offset = kIOSurfaceOffset();

  /**
   * planeInfo maps to an array of per-plane dictionaries, each built with the plane keys that
   * follow.
   */
  @NativeFunction
  private static native CFString.CFStringRef kIOSurfacePlaneInfo();
  public static final CFString.CFStringRef planeInfo = kIOSurfacePlaneInfo();

  @NativeFunction
  private static native CFString.CFStringRef kIOSurfacePlaneWidth();
  public static final CFString.CFStringRef planeWidth = kIOSurfacePlaneWidth();

  @NativeFunction
  private static native CFString.CFStringRef kIOSurfacePlaneHeight();
  public static final CFString.CFStringRef planeHeight = kIOSurfacePlaneHeight();

  @NativeFunction
  private static native CFString.CFStringRef kIOSurfacePlaneBytesPerRow();
  public static final CFString.CFStringRef planeBytesPerRow = kIOSurfacePlaneBytesPerRow();

  @NativeFunction
  private static native CFString.CFStringRef kIOSurfacePlaneOffset();
  public static final CFString.CFStringRef planeOffset = kIOSurfacePlaneOffset();

  @NativeFunction
  private static native CFString.CFStringRef kIOSurfacePlaneSize();
  public static final CFString.CFStringRef planeSize = kIOSurfacePlaneSize();

  @NativeFunction
  private static native CFString.CFStringRef kIOSurfacePlaneBase();
  public static final CFString.CFStringRef planeBase = kIOSurfacePlaneBase();

  @NativeFunction
  private static native CFString.CFStringRef kIOSurfacePlaneBytesPerElement();
  public static final CFString.CFStringRef planeBytesPerElement = kIOSurfacePlaneBytesPerElement();

  @NativeFunction
  private static native CFString.CFStringRef kIOSurfacePlaneElementWidth();
  public static final CFString.CFStringRef planeElementWidth = kIOSurfacePlaneElementWidth();

  @NativeFunction
  private static native CFString.CFStringRef kIOSurfacePlaneElementHeight();
  public static final CFString.CFStringRef planeElementHeight = kIOSurfacePlaneElementHeight();

  @NativeFunction
  private static native CFString.CFStringRef kIOSurfaceCacheMode();
  public static final CFString.CFStringRef cacheMode = kIOSurfaceCacheMode();

  /**
   * Its value in the properties dictionary is the same four-character code that
   * IOSurfaceGetPixelFormat returns.
   */
  @NativeFunction
  private static native CFString.CFStringRef kIOSurfacePixelFormat();
  public static final CFString.CFStringRef pixelFormat = kIOSurfacePixelFormat();

  /**
   * Lock option bit flags, read from native code like the keys. Combine them with | for the
   * options argument of IOSurfaceLock and IOSurfaceUnlock.
   */
  @NativeFunction
  private static native int kIOSurfaceLockReadOnly();
  public static final int lockReadOnly = kIOSurfaceLockReadOnly();

  @NativeFunction
  private static native int kIOSurfaceLockAvoidSync();
  public static final int lockAvoidSync = kIOSurfaceLockAvoidSync();
}
