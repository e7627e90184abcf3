/*
 * Translates the codec-level color matrix into a constant whose coefficient FFScale passes to
 * sws_getCoefficients.
 */
package de.lanteno.ffmpeg.encoder;

/**
 * Maps to libswscales internals
 */
enum ColorMatrix {
    SWS_CS_ITU709(1), SWS_CS_FCC(4), SWS_CS_ITU601(5),
    SWS_CS_ITU624(5), SWS_CS_SMPTE170M(5), SWS_CS_SMPTE240M(7),
    SWS_CS_DEFAULT(5);

    final int coefficient;

    ColorMatrix(int coefficient) {
        this.coefficient = coefficient;
    }

    /**
     * BT470BG and SMPTE170M share one constant; other matrices throw IllegalArgumentException, and
     * a null argument fails in the switch with NullPointerException.
     */
    static ColorMatrix fromMatrix(de.lanteno.media.codec.ColorMatrix matrix) {
        switch (matrix) {
            case BT_709:
                return SWS_CS_ITU709;
            case BT470BG:
            case SMPTE170M:
                return SWS_CS_SMPTE170M;
            default:
                throw new IllegalArgumentException("Unsupported matrix: " + matrix);
        }
    }

}
