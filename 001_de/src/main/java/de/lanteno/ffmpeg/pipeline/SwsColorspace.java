/*
 * Translates a colour matrix into a swscale colourspace code. SWS_CS_ITU601, ITU624, SMPTE170M and
 * DEFAULT all hold 5.
 */
package de.lanteno.ffmpeg.pipeline;

import de.lanteno.media.av.ColorMatrix;

enum SwsColorspace {
    SWS_CS_ITU709(1),
    SWS_CS_FCC(4),
    SWS_CS_ITU601(5),
    SWS_CS_ITU624(5),
    SWS_CS_SMPTE170M(5),
    SWS_CS_SMPTE240M(7),
    SWS_CS_BT2020(9),
    SWS_CS_DEFAULT(5);

    final int value;

    SwsColorspace(int value) {
        this.value = value;
    }

    /**
     * BT470BG and SMPTE170M share one result; any unmapped matrix logs a warning through
     * FFScaler's logger and yields the default.
     */
    static SwsColorspace fromColorMatrix(ColorMatrix m) {
        return switch (m) {
            case BT_709 -> SWS_CS_ITU709;
            case BT470BG, SMPTE170M -> SWS_CS_SMPTE170M;
            case SMPTE240M -> SWS_CS_SMPTE240M;
            case BT2020_NON_CONSTANT -> SWS_CS_BT2020;
            default -> {
                FFScaler.log.warn("Missing conversion: ColorMatrix[{}] -> SWSColorspace[?]", m);
                yield SWS_CS_DEFAULT;
            }
        };
    }
}
