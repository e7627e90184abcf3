package de.lanteno.prores;

import com.google.common.math.LongMath;

import de.lanteno.jni.Include;
import de.lanteno.jni.STDLib;
import de.lanteno.jni.SizeOf;
import de.lanteno.jni.Struct;
import de.lanteno.media.av.time.TimeValue;

@Include(value = "ProResTime.h")
public class ProResTime$PRTime extends Struct<ProResTime$PRTime> {

    public final static long SIZEOF = SIZEOF();

    protected ProResTime$PRTime(long handle) {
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

    public static TimeValue toTimeValue(ProResTime$PRTime time) {
        return toTimeValue(time.value(), time.timescale(), time.flags());
    }

    /**
     * The flag checks are ordered. A time without Valid is invalid whatever else is set, and the
     * infinity and indefinite flags take precedence over the stored value. Rounded times are
     * rejected rather than converted approximately.
     */
    private static TimeValue toTimeValue(long value, int timescale, int flags) {
        if (!ProResTime$PRTimeFlags.kPRTimeFlags_Valid.isSet(flags)) {
            return TimeValue.INVALID;
        }
        if (ProResTime$PRTimeFlags.kPRTimeFlags_NegativeInfinity.isSet(flags)) {
            return TimeValue.NEGATIVE_INFINITY;
        }
        if (ProResTime$PRTimeFlags.kPRTimeFlags_PositiveInfinity.isSet(flags)) {
            return TimeValue.POSITIVE_INFINITY;
        }
        if (ProResTime$PRTimeFlags.kPRTimeFlags_Indefinite.isSet(flags)) {
            return TimeValue.INDEFINITE;
        }
        if (ProResTime$PRTimeFlags.kPRTimeFlags_HasBeenRounded.isSet(flags)) {
            throw new IllegalArgumentException("Rounded PRTime value currently unsupported");
        }
        return TimeValue.ofRational(value, timescale);
    }

    /**
     * Special TimeValues are matched by identity and return the shared constants, which
     * safeFreePRTime skips. Any other time gets a newly allocated struct, which the caller must
     * release with safeFreePRTime.
     */
    public static ProResTime$PRTime createFrom(TimeValue time) {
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
        ProResTime$PRTime prTime = STDLib.allocate(ProResTime$PRTime.class).get();
        prTime.flags(ProResTime$PRTimeFlags.kPRTimeFlags_Valid.value());
        // Stored as ticks times numerator over denominator; for example, 5 ticks at 1001/30000
        // give value 5005 and timescale 30000. checkedMultiply throws ArithmeticException on long
        // overflow instead of wrapping.
        prTime.value(LongMath.checkedMultiply(time.ticks, time.timebase.getNumerator()));
        prTime.timescale((int) time.timebase.getDenominator());
        return prTime;
    }

    /**
     * Frees the given time unless it is one of the shared constants.
     */
    public static void safeFreePRTime(ProResTime$PRTime prTime) {
        if (prTime == ProResTime.invalidTime || prTime == ProResTime.negativeInfinityTime || prTime == ProResTime.positiveInfinityTime || prTime == ProResTime.indefiniteTime || prTime == ProResTime.zeroTime) {
            return;
        }
        STDLib.freeStruct(prTime);
    }

    @SizeOf
    private native static long SIZEOF();
}
