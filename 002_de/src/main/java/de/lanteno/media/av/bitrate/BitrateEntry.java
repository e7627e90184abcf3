/*
 * One row of the DNxHD bitrate table, matched by profile, resolution, frame rate and scan type.
 * Constructing a row also appends it to DnxhdProfile.entries, which getBitrate searches in
 * insertion order.
 */
package de.lanteno.media.av.bitrate;

import de.lanteno.media.av.FrameRate;
import de.lanteno.media.codec.Resolution;

class BitrateEntry {
    final FrameRate frameRate;
    final boolean progressive;
    /**
     * Holds the resolution the row applies to.
     */
    final Resolution timebase;
    final int profileMbps;
    final int bitrateMbps;

    BitrateEntry(int profMbps, Resolution tb, FrameRate frr, boolean prog, int bitr) {
        this.frameRate = frr;
        this.progressive = prog;
        this.timebase = tb;
        this.profileMbps = profMbps;
        this.bitrateMbps = bitr;
        DnxhdProfile.entries.add(this);
    }

    @Override
    public String toString() {
        return "BitRateEntry {" + bitrateMbps + ", " + frameRate + ", " + progressive + ", " + timebase + ", " + profileMbps + '}';
    }
}
