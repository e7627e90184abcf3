/*
 * Wraps a native rational struct at a memory address and converts it to and from the library's
 * Rational. createFromRational allocates a struct with the STDLib allocator and fills it through
 * init. SIZEOF is read from native code once, when the class is initialized.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.jni.NativeFunction;
import de.lanteno.jni.NativeHeader;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.Struct;
import de.lanteno.math.Rational;

import javax.annotation.Nullable;

@NativeHeader(value = "libavutil/rational.h")
public class AVRational extends Struct<AVRational> {
  public static final long SIZEOF = SIZEOF();
  
  protected AVRational(long address) {
    super(address);
  }
  
  public native int num();
  public native void num(int num);
  public native int den();
  public native void den(int den);

  @Nullable
  public Rational toRational() {
    // A zero denominator yields null instead of a Rational, so 3/0 and 0/0 both return null.
    if (den() == 0) {
      return null;
    }
    return Rational.of(num(), den());
  }

  public static AVRational createFromRational(Rational rational) {
    return STDLib.allocator(AVRational.class).get().init(rational);
  }

  public AVRational init(Rational rational) {
    num(rational.numerator());
    den(rational.denominator());
    return this;
  }

  @NativeFunction
  private static native long SIZEOF();
}
