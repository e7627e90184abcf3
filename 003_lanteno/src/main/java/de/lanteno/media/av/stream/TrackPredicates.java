/*
 * Builds Guava predicates for picking tracks out of a collection: the file's primary video or
 * picture, the first video track or picture, tracks by media type, by index or by URI. The two
 * "first" predicates keep state, so each instance serves one pass over the tracks.
 */
package de.lanteno.media.av.stream;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import de.lanteno.media.av.MediaType;

import java.net.URI;

public class TrackPredicates {

    public static Predicate<Track> matchesPrimaryVideo(final MediaFile mediaFile) {
        return new Predicate<Track>() {
            // Read once when the predicate is built; later changes to the file are not seen.
            private VideoTrack primaryVideo = mediaFile.getVideoTrack();

            @Override
            public boolean apply(Track input) {
                // A file without a primary video matches no track.
                return this.primaryVideo != null && this.primaryVideo.equals(input);
            }
        };
    }

    public static Predicate<Track> firstVideoTrack() {
        return new Predicate<Track>() {
            // Stays true for the life of the instance, so a reused predicate never matches again.
            // Build a new one for each pass.
            boolean found;

            @Override
            public boolean apply(Track input) {
                if (!found && input instanceof VideoTrack) {
                    found = true;
                    return true;
                }
                return false;
            }
        };
    }

    public static Predicate<Track> isVideoTrack() {
        return new Predicate<Track>() {
            @Override
            public boolean apply(Track input) {
                // instanceof makes a null input false rather than an error.
                return input instanceof VideoTrack;
            }
        };
    }

    public static Predicate<Track> isAudioTrack() {
        return new Predicate<Track>() {
            @Override
            public boolean apply(Track input) {
                // Selects by reported media type, not by Java type as isVideoTrack does.
                return input != null && MediaType.AUDIO == input.getMediaType();
            }
        };
    }

    public static Predicate<Track> matchesPrimaryPicture(final MediaFile mediaFile) {
        return new Predicate<Track>() {
            private Picture picture = mediaFile.getPrimaryPicture();

            @Override
            public boolean apply(final Track input) {
                return this.picture != null && this.picture.equals(input);
            }
        };
    }

    public static Predicate<Track> firstPicture() {
        return new Predicate<Track>() {
            boolean found;

            @Override
            public boolean apply(Track input) {
                if (!found && input instanceof Picture) {
                    found = true;
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Compares against getIndex, not getSourceIndex.
     */
    public static Predicate<Track> matchesIndex(final int index) {
        return new Predicate<Track>() {
            @Override
            public boolean apply(Track input) {
                // A null input throws NullPointerException.
                return index == input.getIndex();
            }
        };
    }

    public static Predicate<Track> matchesUri(final URI uri) {
        // Checked when the predicate is built, so a null URI fails at once and not during
        // filtering.
        Preconditions.checkNotNull(uri, "uri is null");
        return new Predicate<Track>() {
            @Override
            public boolean apply(Track input) {
                return uri.equals(input.getUri());
            }
        };
    }

    public static Predicate<Track> matchesAnyUri(final Iterable<URI> uris) {
        Preconditions.checkNotNull(uris, "uris is null");
        // Matches a track whose URI equals any of the given URIs. An empty iterable gives a
        // predicate that matches nothing.
        return Predicates.or(Iterables.transform(uris, uri -> matchesUri(uri)));
    }
}
