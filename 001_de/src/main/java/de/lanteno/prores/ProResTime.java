/*
 * Converts between the native ProRes time struct and TimeValue. The five special times are fetched
 * from native code once, when the class is initialized. createFrom returns those shared instances
 * for the matching special TimeValues and allocates a new struct for any other value. Results
 * should therefore be released through safeFreePRTime, which skips the shared constants by
 * identity. toTimeValue goes the other way and reads the flags in a fixed priority order.
 */
package de.lanteno.prores;

import de.lanteno.jni.NativeConstant;
import de.lanteno.jni.Include;
import com.google.common.math.LongMath;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;
import de.lanteno.media.av.time.TimeValue;

@Include(value = "ProResTime.h")
public class ProResTime extends ProResLibrary {

    /**
     * createFrom returns these same instances, and safeFreePRTime compares against them by
     * identity so they are never freed.
     */
    public final static PRTime invalidTime = kPRTimeInvalid();
    public final static PRTime indefiniteTime = kPRTimeIndefinite();
    public final static PRTime positiveInfinityTime = kPRTimePositiveInfinity();
    public final static PRTime negativeInfinityTime = kPRTimeNegativeInfinity();
    public final static PRTime zeroTime = kPRTimeZero();

    @NativeConstant
    private native static PRTime kPRTimeInvalid();
    @NativeConstant
    private native static PRTime kPRTimeIndefinite();
    @NativeConstant
    private native static PRTime kPRTimePositiveInfinity();
    @NativeConstant
    private native static PRTime kPRTimeNegativeInfinity();
    @NativeConstant
    private native static PRTime kPRTimeZero();

    public native static PRTime PRTimeAdd(PRTime a, PRTime b);

    @Include(value = "ProResTime.h")
    public static class PRTime extends Struct<PRTime> {

        /**
         * Native sizeof of the struct, read once when the class loads.
         */
        public final static long SIZEOF = SIZEOF();

        protected PRTime(long handle) {
            super(handle);
        }

        public native long value();

        public native void value(long value);

        public native int timescale();

        public native void timescale(int timescale);

        public native int flags();

        public native void flags(int flags);

        public TimeValue toTimeValue() {
            return toTimeValue(value(), timescale(), flags());
        }

        public static TimeValue toTimeValue(PRTime time) {
            return toTimeValue(time.value(), time.timescale(), time.flags());
        }

        /**
         * The checks run in a fixed order. Without Valid the result is INVALID whatever else is
         * set, and negative infinity is checked before positive infinity and indefinite. A rounded
         * time throws instead of producing an approximate rational. Example: value 1001 and
         * timescale 30000 with only Valid set give TimeValue.ofRational(1001, 30000).
         */
        private static TimeValue toTimeValue(long value, int timescale, int flags) {
            if (!PRTimeFlags.kPRTimeFlags_Valid.isSet(flags)) {
                return TimeValue.INVALID;
            }
            if (PRTimeFlags.kPRTimeFlags_NegativeInfinity.isSet(flags)) {
                return TimeValue.NEGATIVE_INFINITY;
            }
            if (PRTimeFlags.kPRTimeFlags_PositiveInfinity.isSet(flags)) {
                return TimeValue.POSITIVE_INFINITY;
            }
            if (PRTimeFlags.kPRTimeFlags_Indefinite.isSet(flags)) {
                return TimeValue.INDEFINITE;
            }
            if (PRTimeFlags.kPRTimeFlags_HasBeenRounded.isSet(flags)) {
                throw new IllegalArgumentException("Rounded PRTime value currently unsupported");
            }
            return TimeValue.ofRational(value, timescale);
        }

        /**
         * The special cases are matched by identity, so a TimeValue that equals ZERO but is a
         * different instance falls through to allocation.
         */
        public static PRTime createFrom(TimeValue time) {
            // Special values map to the shared native constants
            if (time == TimeValue.INVALID) {
                return ProResTime.invalidTime;
            } else if (time == TimeValue.NEGATIVE_INFINITY) {
                return ProResTime.negativeInfinityTime;
            } else if (time == TimeValue.POSITIVE_INFINITY){
                return ProResTime.positiveInfinityTime;
            } else if (time == TimeValue.INDEFINITE) {
                return ProResTime.indefiniteTime;
            } else if (time == TimeValue.ZERO) {
                return ProResTime.zeroTime;
            }
            // The caller owns this freshly allocated struct. The value is ticks times the timebase
            // numerator, and the timescale is the denominator. For example, 5 ticks at timebase
            // 1001/30000 give value 5005 and timescale 30000. checkedMultiply throws
            // ArithmeticException on long overflow instead of wrapping.
            PRTime prTime = STDLib.allocate(PRTime.class).get();
            prTime.flags(PRTimeFlags.kPRTimeFlags_Valid.value());
            prTime.value(LongMath.checkedMultiply(time.ticks, time.timebase.getNumerator()));
            prTime.timescale((int) time.timebase.getDenominator());
            return prTime;
        }

        /**
         * Frees the given time unless it is one of the shared constants.
         */
        public static void safeFreePRTime(PRTime prTime) {
            if (prTime == ProResTime.invalidTime || prTime == ProResTime.negativeInfinityTime || prTime == ProResTime.positiveInfinityTime || prTime == ProResTime.indefiniteTime || prTime == ProResTime.zeroTime) {
                return;
            }
            STDLib.freeStruct(prTime);
        }

        @SizeOf
        private native static long SIZEOF();
    }

    @Include(value = "ProResTime.h")
    public enum PRTimeFlags implements IntEnum<PRTimeFlags> {
        /**
         * value() is native, so each flag's integer comes from the C header, and toTimeValue tests
         * these flags against the struct's flags field.
         */
        kPRTimeFlags_Valid(),
        kPRTimeFlags_HasBeenRounded(),
        kPRTimeFlags_PositiveInfinity(),
        kPRTimeFlags_NegativeInfinity(),
        kPRTimeFlags_Indefinite(),
        kPRTimeFlags_ImpliedValueFlagsMask();

        public static PRTimeFlags fromValue(int value) {
            return JNI.enumFromValue(value, values());
        }

        @Override
        public native int value();
    }
}
