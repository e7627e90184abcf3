/*
 * Immutable triple of an IntRational, a FrameRate and a FrameConversionMode, set once by the
 * constructor; go by these types rather than the field names.
 */
package de.lanteno.media.components.transcode;

import de.lanteno.math.IntRational;
import de.lanteno.media.av.FrameRate;

class OutputTarget {
    final IntRational location;
    final FrameRate outputItems;
    final FrameConversionMode resourceMap;

    OutputTarget(IntRational location, FrameRate outputItems, FrameConversionMode resourceMap) {
        this.location = location;
        this.outputItems = outputItems;
        this.resourceMap = resourceMap;
    }
}
