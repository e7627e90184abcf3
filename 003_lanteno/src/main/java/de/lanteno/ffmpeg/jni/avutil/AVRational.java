/*
 * Wraps a native libavutil AVRational struct, reading and writing its numerator and denominator
 * through native accessors and converting to and from IntRational.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.jni.NativeOnly;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.Struct;
import de.lanteno.math.IntRational;

import jakarta.annotation.Nullable;

@PlatformTarget(header = "libavutil/rational.h")
public class AVRational extends Struct<AVRational> {

    /**
     * Read once from native code when the class initializes.
     */
    public static final long SIZEOF = SIZEOF();

    @NativeOnly
    private static native long SIZEOF();

    protected AVRational(long address) {
        super(address);
    }

    public native int num();
    public native void num(int num);

    public native int den();
    public native void den(int den);

    /**
     * A zero denominator yields null, so a value such as 0/0 never becomes an IntRational.
     */
    public @Nullable IntRational toRational() {
        if (den() == 0) {
            return null;
        }
        return IntRational.of(num(), den());
    }

    /**
     * Obtains an instance through STDLib.resolveLibraryPaths and fills it via init.
     */
    public static AVRational createFromRational(IntRational rational) {
        return ((AVRational) STDLib.resolveLibraryPaths(AVRational.class).get()).init(rational);
    }

    /**
     * Returns this, so the call can be chained.
     */
    public AVRational init(IntRational rational) {
        num(rational.getNumerator());
        den(rational.getDenominator());
        return this;
    }

}
