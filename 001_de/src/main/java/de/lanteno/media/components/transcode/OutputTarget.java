package de.lanteno.media.components.transcode;

import de.lanteno.math.Rational;
import de.lanteno.media.av.FrameRate;

/**
 * Holds three final values, each set once from the same-named constructor argument.
 */
class OutputTarget {
    final Rational location;
    final FrameRate outputItems;
    final FrameConversionMode resourceMap;

    OutputTarget(Rational location, FrameRate outputItems, FrameConversionMode resourceMap) {
        this.location = location;
        this.outputItems = outputItems;
        this.resourceMap = resourceMap;
    }
}
