/*
 * Maps the media layer's colour range onto the two range codes used here, MPEG as 0 and JPEG as 1;
 * any other range throws IllegalArgumentException.
 */
package de.lanteno.ffmpeg.pipeline;

import de.lanteno.media.av.ColorRange2;

enum ColorRange {
    MPEG(0),
    JPEG(1);

    final int value;

    ColorRange(int value) {
        this.value = value;
    }

    static ColorRange fromColorRange(ColorRange2 range) {
        return switch (range) {
            case JPEG -> JPEG;
            case MPEG -> MPEG;
            default -> throw new IllegalArgumentException("Unsupported range: " + range);
        };
    }
}
