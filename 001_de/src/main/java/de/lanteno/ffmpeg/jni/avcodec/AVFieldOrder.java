/*
 * Mirrors libavcodec's AVFieldOrder, with value() giving each native integer, and converts between
 * these constants and the library's ScanOrder. toFieldOrder and fromFieldOrder are inverses:
 * UNKNOWN maps to null and null back to UNKNOWN, so every constant survives a round trip.
 */
package de.lanteno.ffmpeg.jni.avcodec;

import de.lanteno.jni.Include;
import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.media.av.ScanOrder;

@Include(value = "libavcodec/avcodec.h")
public enum AVFieldOrder implements IntEnum<AVFieldOrder>
{
    AV_FIELD_UNKNOWN,
    AV_FIELD_PROGRESSIVE,
    AV_FIELD_TT,
    AV_FIELD_BB,
    AV_FIELD_TB,
    AV_FIELD_BT;

    @Override
    public native int value();

    public static AVFieldOrder fromValue(int value)
    {
        return JNI.enumFromValue(value, values());
    }

    /**
     * TB and BT map to the spatial orders, TT and BB to the temporal ones; for example AV_FIELD_TB
     * yields TOP_FIELD_FIRST_SPATIAL, and fromFieldOrder turns that back into AV_FIELD_TB.
     */
    public ScanOrder toFieldOrder()
    {
        final AVFieldOrder fieldOrder = this;
        switch (fieldOrder)
        {
            case AV_FIELD_UNKNOWN:
                return null;
            case AV_FIELD_PROGRESSIVE:
                return ScanOrder.PROGRESSIVE;
            case AV_FIELD_TB:
                return ScanOrder.TOP_FIELD_FIRST_SPATIAL;
            case AV_FIELD_BT:
                return ScanOrder.BOTTOM_FIELD_FIRST_SPATIAL;
            case AV_FIELD_TT:
                return ScanOrder.TOP_FIELD_FIRST_TEMPORAL;
            case AV_FIELD_BB:
                return ScanOrder.BOTTOM_FIELD_FIRST_TEMPORAL;
            // Reached only by a constant not handled by a case above.
            default:
                throw new IllegalArgumentException("Unknown field order: " + fieldOrder);
        }
    }

    public static AVFieldOrder fromFieldOrder(ScanOrder fieldOrder)
    {
        if (fieldOrder == null)
        {
            return AV_FIELD_UNKNOWN;
        }

        switch (fieldOrder)
        {
            case PROGRESSIVE:
                return AV_FIELD_PROGRESSIVE;
            case TOP_FIELD_FIRST_SPATIAL:
                return AV_FIELD_TB;
            case BOTTOM_FIELD_FIRST_SPATIAL:
                return AV_FIELD_BT;
            case TOP_FIELD_FIRST_TEMPORAL:
                return AV_FIELD_TT;
            case BOTTOM_FIELD_FIRST_TEMPORAL:
                return AV_FIELD_BB;
            default:
                throw new IllegalArgumentException("Unknown field order: " + fieldOrder);
        }
    }
}
