package de.lanteno.media.qt.boxes.stsd.audio.ext;

import de.lanteno.media.isom.BoxField;
import de.lanteno.media.isom.annotation.FixedBits;

/**
 * One channel entry of CHAN. Its fields are filled directly by CHAN.read, and coordinates always
 * holds three floats.
 */
public class ChannelDescription {
    int label;
    int flags;
    float[] coordinates;

    @BoxField
    @FixedBits(bits = 32)
    public int getLabel() {
        return label;
    }

    @BoxField
    @FixedBits(bits = 32)
    public int getFlags() {
        return flags;
    }

    @BoxField
    public float[] getCoordinates() {
        return coordinates;
    }
}
