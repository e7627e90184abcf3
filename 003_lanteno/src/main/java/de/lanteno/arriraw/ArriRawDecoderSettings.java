/*
 * Wraps a native ARRIRAW decoder-settings object through its peer pointer. create allocates the
 * object, and the loadFromFileHeader variants fill it from a RawImageMetadata native handle. The
 * colour order is set and read as ColourOrder codes, and destroy frees the object. ColourOrder
 * also translates an image-content BayerPattern into a decoder colour code.
 */
package de.lanteno.arriraw;

import de.lanteno.arriraw.header.ImageContentInformation;

import java.util.Optional;

public class ArriRawDecoderSettings {

    /**
     * Each constant's value is the integer that is passed to and returned from the native
     * colour-order calls.
     */
    public enum ColourOrder {
        ARRIRAW_COLOUR_D21_ALEXA(0),
        ARRIRAW_COLOUR_ALEXA65(1),
        ARRIRAW_COLOUR_BGGR(2),
        ARRIRAW_COLOUR_RGGB(3);

        public final int value;

        ColourOrder(final int value) {
            this.value = value;
        }

        /**
         * Linear search by code, so 2 gives ARRIRAW_COLOUR_BGGR. Any code outside 0 to 3 gives
         * null, which getColourOrder2 then returns unchanged.
         */
        public static ColourOrder fromValue(final int value) {
            for (final ColourOrder colourOrder : ColourOrder.values()) {
                if (value == colourOrder.value) {
                    return colourOrder;
                }
            }

            return null;
        }

        /**
         * The mapping does not follow names: GBRG yields ALEXA65 (1) and GRBG yields D21_ALEXA
         * (0). A null input or any unlisted pattern yields an empty Optional.
         */
        public static Optional<ColourOrder> fromContentInformation(final ImageContentInformation.BayerPattern colourOrder) {
            if (colourOrder != null) {
                switch (colourOrder) {
                    case ARRI_CO_BGGR:
                        return Optional.of(ARRIRAW_COLOUR_BGGR);

                    case ARRI_CO_GBRG:
                        return Optional.of(ARRIRAW_COLOUR_ALEXA65);

                    case ARRI_CO_GRBG:
                        return Optional.of(ARRIRAW_COLOUR_D21_ALEXA);

                    case ARRI_CO_RGGB:
                        return Optional.of(ARRIRAW_COLOUR_RGGB);

                    default:
                        return Optional.empty();

                }
            }

            return Optional.empty();
        }

    }

    /**
     * Package-private so that ArriRawDecoder.applySettings can hand it to native code. destroy
     * treats zero as "no native object".
     */
    final long peer;

    private ArriRawDecoderSettings(final long peer) {
        this.peer = peer;
    }

    native private static long newArriRawDecoderSettings0();

    public static ArriRawDecoderSettings create() {
        return new ArriRawDecoderSettings(newArriRawDecoderSettings0());
    }

    native private static void setFromFileHeader(final long arriRawDecoderSettings, final long arriRawFileHeaderPtr);

    native private static void setFromFileHeaderUnscaled(final long arriRawDecoderSettings, final long arriRawFileHeaderPtr);

    public void loadFromFileHeader(final RawImageMetadata hdr) {
        setFromFileHeader(peer, hdr.handle);
    }

    public void loadFromFileHeaderUnscaled(final RawImageMetadata hdr) {
        setFromFileHeaderUnscaled(peer, hdr.handle);
    }

    native private static void setColourOrder(final long arriRawDecoderSettings, final int colourOrderValue);

    /**
     * A null argument throws NullPointerException when value is read, before any native call is
     * made.
     */
    public void setColourOrder2(final ColourOrder colourOrder) {
        setColourOrder(peer, colourOrder.value);
    }

    native private static int getColourOrder(final long arriRawDecoderSettings);

    public ColourOrder getColourOrder2() {
        return ColourOrder.fromValue(getColourOrder(peer));
    }

    native private static void printSettings(final long arriRawDecoderSettingsPeer);

    public void printConfiguration() {
        printSettings(peer);
    }

    native private static void deleteArriRawDecoderSettings(final long arriRawDecoderSettings);

    /**
     * Frees the native object unless settings is null or its peer is zero. It always returns null,
     * so callers can write settings = destroy(settings). The peer field is left as it was, so the
     * old instance must not be reused.
     */
    public static ArriRawDecoderSettings destroy(final ArriRawDecoderSettings settings) {
        if (settings != null && settings.peer != 0) {
            deleteArriRawDecoderSettings(settings.peer);
        }

        return null;
    }

}
