/*
 * Maps header colour-order codes to Bayer patterns whose values are their four-letter FourCC
 * codes, or -1 for none; fromValue searches linearly, logs and returns null for unknown codes.
 */
package de.lanteno.arriraw.header;

import de.lanteno.media.av.FourCC;

public enum ColorOrder {
    ARRI_CO_NONE(-1),
    ARRI_CO_GRBG(FourCC.encode("GRBG")),
    ARRI_CO_GBRG(FourCC.encode("GBRG")),
    ARRI_CO_BGGR(FourCC.encode("BGGR")),
    ARRI_CO_RGGB(FourCC.encode("RGGB")),
    ;

    public final int value;

    ColorOrder(int value) {
        this.value = value;
    }

    public static ColorOrder fromValue(int i) {
        for (ColorOrder o: ColorOrder.values()) {
            if (i == o.value) {
                return o;
            }
        }
        ImageContentInformation.logger.warn("Unknown color order: {}", i);
        return null;
    }
}
