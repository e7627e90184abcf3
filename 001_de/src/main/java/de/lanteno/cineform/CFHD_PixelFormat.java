/*
 * Enumerates pixel layouts with natively supplied integer values and converts between them and the
 * program's PixelFormat. Only a handful of layouts have a counterpart: both conversions switch on
 * the constant and return null for anything else, so callers must handle null.
 */
package de.lanteno.cineform;

import de.lanteno.jni.IntEnum;
import de.lanteno.jni.JNI;
import de.lanteno.jni.NativeHeader;
import de.lanteno.media.av.PixelFormat;

@NativeHeader(header = "CFHDTypes.h")
public enum CFHD_PixelFormat implements IntEnum<CFHD_PixelFormat> {
    CFHD_PIXEL_FORMAT_CFHD,
    CFHD_PIXEL_FORMAT_BGRA,
    CFHD_PIXEL_FORMAT_BGRa,
    CFHD_PIXEL_FORMAT_RG24,
    CFHD_PIXEL_FORMAT_2VUY,
    CFHD_PIXEL_FORMAT_YUY2,
    CFHD_PIXEL_FORMAT_B64A,
    CFHD_PIXEL_FORMAT_RG48,
    CFHD_PIXEL_FORMAT_YU64,
    CFHD_PIXEL_FORMAT_V210,
    CFHD_PIXEL_FORMAT_RG30,
    CFHD_PIXEL_FORMAT_AB10,
    CFHD_PIXEL_FORMAT_AR10,
    CFHD_PIXEL_FORMAT_R210,
    CFHD_PIXEL_FORMAT_DPX0,
    CFHD_PIXEL_FORMAT_NV12,
    CFHD_PIXEL_FORMAT_YV12,
    CFHD_PIXEL_FORMAT_R408,
    CFHD_PIXEL_FORMAT_V408,
    CFHD_PIXEL_FORMAT_BYR4,
    CFHD_PIXEL_FORMAT_BYR2,
    CFHD_PIXEL_FORMAT_WP13,
    CFHD_PIXEL_FORMAT_W13A,
    CFHD_PIXEL_FORMAT_YUYV,
    CFHD_PIXEL_FORMAT_BYR5,
    CFHD_PIXEL_FORMAT_B48R,
    CFHD_PIXEL_FORMAT_RG64,
    CFHD_PIXEL_FORMAT_CT_UCHAR,
    CFHD_PIXEL_FORMAT_CT_10BIT_2_8,
    CFHD_PIXEL_FORMAT_CT_SHORT_2_14,
    CFHD_PIXEL_FORMAT_CT_USHORT_10_6,
    CFHD_PIXEL_FORMAT_CT_SHORT,
    CFHD_PIXEL_FORMAT_UNC_ARGB_444;

    @Override
    public native int value();

    public static CFHD_PixelFormat fromValue(int value) {
        return JNI.enumFromValue(value, CFHD_PixelFormat.values());
    }

    /**
     * Covers five constants; for example CFHD_PIXEL_FORMAT_RG64 gives RGBA64LE, while
     * CFHD_PIXEL_FORMAT_BGRA (capital A, unlike BGRa) falls through to null.
     */
    public PixelFormat toPixelFormat() {
        switch (this) {
            // The lowercase-a variant is the one paired with BGRA in both directions.
            case CFHD_PIXEL_FORMAT_BGRa: return PixelFormat.BGRA;
            case CFHD_PIXEL_FORMAT_NV12: return PixelFormat.NV12;
            case CFHD_PIXEL_FORMAT_V210: return PixelFormat.V210;
            case CFHD_PIXEL_FORMAT_RG64: return PixelFormat.RGBA64LE;
            case CFHD_PIXEL_FORMAT_2VUY: return PixelFormat.UYVY422;
            default: return null;
        }
    }

    /**
     * Covers six formats, one more than the reverse: RGB48LE maps to CFHD_PIXEL_FORMAT_RG48, yet
     * toPixelFormat returns null for RG48, so that pair does not round-trip. A null argument
     * throws NullPointerException from the switch.
     */
    public static CFHD_PixelFormat fromPixelFormat(PixelFormat pixelFormat) {
        switch (pixelFormat) {
            case BGRA: return CFHD_PIXEL_FORMAT_BGRa;
            case NV12: return CFHD_PIXEL_FORMAT_NV12;
            case V210: return CFHD_PIXEL_FORMAT_V210;
            case RGBA64LE: return CFHD_PIXEL_FORMAT_RG64;
            case RGB48LE: return CFHD_PIXEL_FORMAT_RG48;
            case UYVY422: return CFHD_PIXEL_FORMAT_2VUY;
            default: return null;
        }
    }
}
