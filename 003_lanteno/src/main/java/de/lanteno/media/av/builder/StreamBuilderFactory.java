/*
 * Picks a builder subclass by testing the track's runtime type against four interfaces in a fixed
 * order, then seeds that builder with the track's values. The first matching test wins, so a track
 * implementing several of these interfaces gets the builder of the earliest. Anything else,
 * including null (for which instanceof is always false), ends in IllegalArgumentException.
 */
package de.lanteno.media.av.builder;

import de.lanteno.media.av.stream.AudioTrack2;
import de.lanteno.media.av.stream.Picture;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.stream.VideoTrackEntry;

public class StreamBuilderFactory {

    public static StreamBuilder create(Track stream) {
        if (stream instanceof VideoTrack s) {
            VideoStreamBuilder builder = new VideoStreamBuilder();
            builder.copyFromVideoStream(s);
            return builder;
        }
        else if (stream instanceof Picture s) {
            AudioStreamBuilder builder = new AudioStreamBuilder();
            builder.copyFromStream(s);
            return builder;
        }
        else if (stream instanceof AudioTrack2 s) {
            SubtitleStreamBuilder builder = new SubtitleStreamBuilder();
            builder.copyFrom(s);
            return builder;
        }
        else if (stream instanceof VideoTrackEntry s) {
            DataStreamBuilder builder = new DataStreamBuilder();
            builder.copyFrom(s);
            return builder;
        }
        throw new IllegalArgumentException("No builder type found for " + stream);
    }
}
