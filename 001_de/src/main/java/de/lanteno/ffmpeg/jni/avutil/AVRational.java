/*
 * Wraps a native AVRational struct at a given address and converts it to and from IntRational
 * through the native num and den accessors.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.jni.Include;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;
import de.lanteno.math.IntRational;

import javax.annotation.Nullable;

@Include(value = "libavutil/rational.h")
public class AVRational extends Struct<AVRational> {

    /**
     * Byte size of the native struct, read once from native code when the class initializes.
     */
    public static final long SIZEOF = SIZEOF();

    protected AVRational(long address) {
        super(address);
    }

    public native int num();
    public native void num(int v);

    public native int den();
    public native void den(int v);

    @Nullable
    public IntRational toRational() {
        // A zero denominator yields null instead of a IntRational, so callers must handle null.
        if (den() == 0) {
            return null;
        }
        return IntRational.of(num(), den());
    }

    /**
     * Allocates native memory for one struct through STDLib, then fills both fields from the given
     * rational via init.
     */
    public static AVRational createFromRational(IntRational rational) {
        return STDLib.allocate(AVRational.class).get().init(rational);
    }

    public AVRational init(IntRational rational) {
        num(rational.getNumerator());
        den(rational.getDenominator());
        return this;
    }

	@SizeOf
    private static native long SIZEOF();
}
