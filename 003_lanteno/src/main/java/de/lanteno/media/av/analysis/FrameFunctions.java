/*
 * Supplies a Guava function that maps an analysis packet to its timebase, for use in Guava
 * transforms of packet lists.
 */
package de.lanteno.media.av.analysis;

import com.google.common.base.Function;

import de.lanteno.media.av.time.RationalTime;

public class FrameFunctions {

    public static Function<MediaAnalysis.Packet, RationalTime> asTimebaseFunction() {
        return new Function<MediaAnalysis.Packet, RationalTime>() {
            @Override
            public RationalTime apply(MediaAnalysis.Packet packet) {
                return packet.getTimebase();
            }
        };
    }
}
