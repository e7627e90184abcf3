/*
 * Carries one channel entry of a channel layout box; CHAN in the same package fills the
 * package-private fields while reading, and other callers get only getters.
 */
package de.lanteno.media.qt.boxes.stsd.audio.ext;

import de.lanteno.media.isom.BoxField;
import de.lanteno.media.isom.attr.Bits;

public class ChannelDescription {
    int label;
    int flags;
    float[] coordinates;

    @BoxField
    @Bits(bits = 32)
    public int getLabel() {
        return label;
    }

    @BoxField
    @Bits(bits = 32)
    public int getFlags() {
        return flags;
    }

    @BoxField
    public float[] getCoordinates() {
        return coordinates;
    }
}
