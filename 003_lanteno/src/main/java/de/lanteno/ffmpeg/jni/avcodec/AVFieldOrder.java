/*
 * Mirrors the native field-order enum and converts each constant both ways with the program's
 * ScanOrder. Its integer codes come from the native value(). The two switches are inverses of each
 * other: TT and BB map to the temporal orders, TB and BT map to the spatial ones, and the unknown
 * case travels as null on the ScanOrder side.
 */
package de.lanteno.ffmpeg.jni.avcodec;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.PlatformTarget;
import de.lanteno.media.av.ScanOrder;

@PlatformTarget(name = "libavcodec/avcodec.h")
public enum AVFieldOrder implements IntEnum<AVFieldOrder>
{
    AV_FIELD_UNKNOWN,
    AV_FIELD_PROGRESSIVE,
    AV_FIELD_TT,          ///< Top coded_first, top displayed first
    AV_FIELD_BB,          ///< Bottom coded first, bottom displayed first
    AV_FIELD_TB,          ///< Top coded first, bottom displayed first
    AV_FIELD_BT,          ///< Bottom coded first, top displayed first
    ;

    @Override
    public native int value();

    /**
     * Finds the constant whose native value() equals the given code by handing the search over
     * values() to JNI.enumFromValue.
     */
    public static AVFieldOrder fromValue(int value)
    {
        return JNI.enumFromValue(value, values());
    }

    /**
     * AV_FIELD_UNKNOWN yields null, so callers must handle a missing scan order; fromFieldOrder
     * turns that null back into AV_FIELD_UNKNOWN.
     */
    public ScanOrder toFieldOrder()
    {
        return switch (this)
        {
            case AV_FIELD_UNKNOWN -> null;
            case AV_FIELD_PROGRESSIVE -> ScanOrder.PROGRESSIVE;
            case AV_FIELD_TT -> ScanOrder.TOP_FIELD_FIRST_TEMPORAL;
            case AV_FIELD_BB -> ScanOrder.BOTTOM_FIELD_FIRST_TEMPORAL;
            case AV_FIELD_TB -> ScanOrder.TOP_FIELD_FIRST_SPATIAL;
            case AV_FIELD_BT -> ScanOrder.BOTTOM_FIELD_FIRST_SPATIAL;
        };
    }

    public static AVFieldOrder fromFieldOrder(ScanOrder fieldOrder)
    {
        if (fieldOrder == null)
        {
            return AVFieldOrder.AV_FIELD_UNKNOWN;
        }

        return switch (fieldOrder)
        {
            case PROGRESSIVE -> AVFieldOrder.AV_FIELD_PROGRESSIVE;
            case TOP_FIELD_FIRST_TEMPORAL -> AVFieldOrder.AV_FIELD_TT;
            case BOTTOM_FIELD_FIRST_TEMPORAL -> AVFieldOrder.AV_FIELD_BB;
            case TOP_FIELD_FIRST_SPATIAL -> AVFieldOrder.AV_FIELD_TB;
            case BOTTOM_FIELD_FIRST_SPATIAL -> AVFieldOrder.AV_FIELD_BT;
            // Any ScanOrder constant without a case above lands here and throws, so a constant
            // added to ScanOrder needs a matching case here.
            default -> throw new IllegalArgumentException("Unknown field order: " + fieldOrder);
        };
    }
}
