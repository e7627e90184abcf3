/*
 * Guava predicates over analysis packets. One keeps packets whose packet info is a key frame; the
 * other keeps packets whose stream URI equals a given URI.
 */
package de.lanteno.media.av.analysis;

import com.google.common.base.Predicate;

import java.net.URI;

public class FrameFilters {

    public static Predicate<MediaAnalysis.Packet> keyFrames() {
        return new Predicate<MediaAnalysis.Packet>() {
            @Override
            public boolean apply(MediaAnalysis.Packet input) {
                return input.getPacketInfo().isKeyFrame();
            }
        };
    }

    /**
     * Calls equals on the packet's stream URI, so a null argument matches no packet.
     */
    public static Predicate<MediaAnalysis.Packet> forStream(final URI uri) {
        return new Predicate<MediaAnalysis.Packet>() {
            @Override
            public boolean apply(MediaAnalysis.Packet input) {
                return input.getStream().getUri().equals(uri);
            }
        };
    }
}
