/*
 * Wraps a native AVRational struct reached through a peer pointer, with native getters and setters
 * for numerator and denominator. toRational converts a zero denominator to null instead of a
 * Rational.
 */
package de.lanteno.ffmpeg.jni.avutil;

import de.lanteno.jni.Include;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;
import de.lanteno.math.Rational;

import javax.annotation.Nullable;

@Include(header = "libavutil/rational.h")
public class AVRational extends Struct<AVRational> {

    public static final long SIZEOF = SIZEOF();

    protected AVRational(long peerPointer) {
        super(peerPointer);
    }


    public native int num();
    public native void num(int num);
    public native int den();
    public native void den(int den);

    public @Nullable Rational toRational() {
        if(den()==0) {
            return null;
        }
        return Rational.of(num(), den());
    }

    public static AVRational createFromRational(Rational rational) {
        // Allocates the struct natively, then fills it from the Rational through init. init
        // returns this, so allocation and filling chain in one expression.
        return STDLib.alloc(AVRational.class).get().init(rational);
    }
    public AVRational init(Rational rational) {
        num(rational.numerator());
        den(rational.denominator());
        return this;
    }

    @SizeOf
    private static native long SIZEOF();
}
