/*
 * Java view of a native PREncodingParams struct at a fixed memory address. Each native accessor
 * pair reads or writes one field in place. SIZEOF is read from native code when the class loads,
 * so native memory can be allocated for the struct.
 */
package de.lanteno.prores;

import de.lanteno.jni.NativeAlias;
import de.lanteno.jni.NativeOnly;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.PlatformTargets;
import de.lanteno.jni.Struct;

@PlatformTargets(value = {
    @PlatformTarget(name = "stdbool.h"),
    @PlatformTarget(name = "ProResEncoder.h")
})
public class PREncodingParams extends Struct<PREncodingParams> {

  public static final long SIZEOF = SIZEOF();

  /**
   * Retrieval constructor
   */
  /*package*/ PREncodingParams(long address) {
    super(address);
  }

  public native int proResType();

  // Takes the raw native number, such as PRCodecType.value().
  public native void proResType(@NativeAlias(name = "PRCodecType") int value);

  public native int interlaceMode();

  // Takes the raw native number, such as PRInterlaceMode.value().
  public native void interlaceMode(@NativeAlias(name = "PRInterlaceMode") int value);

  public native boolean preserveAlpha();

  public native void preserveAlpha(@NativeAlias(name = "bool") boolean value);

  @NativeOnly
  private static native long SIZEOF();
}
