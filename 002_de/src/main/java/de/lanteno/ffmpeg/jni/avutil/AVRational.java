/*
 * Wraps a native numerator and denominator pair and converts it to and from IntRational.
 * fromRational allocates a new native struct and fills it through init.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.jni.Imports;
import de.lanteno.jni.NativeBinding;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.Struct;
import de.lanteno.math.IntRational;

@Imports("libavutil/rational.h")
public class AVRational extends Struct<AVRational> {
    public static final long SIZEOF = SIZEOF();

    protected AVRational(long ptr) {
        super(ptr);
    }

    public native int num();
    public native void num(int num);

    public native int den();
    public native void den(int den);

    @NativeBinding
    private static native long SIZEOF();

    public IntRational toRational() {
        // The raw fields go straight to IntRational.of, with no check on the denominator here.
        return IntRational.of(num(), den());
    }

    public static AVRational fromRational(IntRational r) {
        // The caller gets a newly allocated struct holding r's values, not a view of r.
        return STDLib.allocateStruct(AVRational.class).get().gc().init(r);
    }

    public AVRational init(IntRational r) {
        num(r.num());
        den(r.den());
        return this;
    }
}
