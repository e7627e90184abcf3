/*
 * Java view of a native PRSourceFrame struct describing one uncompressed input frame for the
 * encoder. It holds the pixel data pointer, row stride, pixel format, width and height. Each
 * native accessor reads or writes the field in place at the peer address.
 */
package de.lanteno.prores;

import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.NativeOnly;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.PlatformTargets;
import de.lanteno.jni.Pointer;
import de.lanteno.jni.Struct;

@PlatformTargets(value = {
    @PlatformTarget(name = "stdbool.h"),
    @PlatformTarget(name = "ProResEncoder.h")
})
public class PRSourceFrame extends Struct<PRSourceFrame> {

  public static final long SIZEOF = SIZEOF();

  /**
   * Retrieval constructor
   */
  /*package*/ PRSourceFrame(long peer) {
    super(peer);
  }

  public native Pointer<?> baseAddr(); /* void* */

  public native void baseAddr(@NativeAlias(name = "const void*") Pointer<?> value);

  // Bytes from the start of one row to the start of the next, which may exceed width times pixel
  // size.
  public native int rowBytes();

  public native void rowBytes(int value);

  public native int format(); /* PRPixelFormat */

  // Takes the native integer of a pixel format, such as PRPixelFormat.value().
  public native void format(@NativeAlias(name = "PRPixelFormat") int value);

  public native int width();

  public native void width(int value);

  public native int height();

  public native void height(int value);

  @NativeOnly
  private static native long SIZEOF();

}
