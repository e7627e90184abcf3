/*
 * Converts the codec's ColorRange3 into the 0 or 1 range flag that FFScale passes to
 * sws_setColorspaceDetails.
 */
package de.lanteno.ffmpeg.encoder;

import de.lanteno.media.codec.ColorRange3;

/**
 * Range flag as passed to sws_setColorspaceDetails
 */
enum ColorRange {
    MPEG(0),
    JPEG(1);

    final int value;


    ColorRange(int value) {

        this.value = value;
    }

    /**
     * Only JPEG and MPEG are mapped; anything else throws.
     */
    static ColorRange fromRange(ColorRange3 range) {
        switch (range) {

            case JPEG:
                return JPEG;
            case MPEG:
                return MPEG;
            default:
                throw new IllegalArgumentException("Unsupported range: " + range);
        }
    }
}
