/*
 * Static factories for track predicates, each call returning a new instance. The first-track
 * predicates keep state, so one instance matches at most once and should not be reused across
 * lists. The primary predicates fix the container's choice when they are created. hasAnyUri builds
 * one hasUri predicate per URI and combines them with OR.
 */
package de.lanteno.media.av.info;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import java.net.URI;

public class TrackPredicates {

    public static Predicate<MediaTrack> isPrimaryVideo(final MediaContainer container) {
        return new PrimaryVideoPredicate(container);
    }


    /**
     * Each call gives fresh state; once an instance has matched, it returns false for every later
     * track.
     */
    public static Predicate<MediaTrack> isFirstVideo() {
        return new FirstVideoPredicate();
    }


    public static Predicate<MediaTrack> isVideo() {
        return new VideoPredicate();
    }


    public static Predicate<MediaTrack> isAudio() {
        return new AudioPredicate();
    }


    public static Predicate<MediaTrack> isPrimaryAudio(final MediaContainer container) {
        return new PrimaryAudioPredicate(container);
    }


    public static Predicate<MediaTrack> isFirstAudio() {
        return new FirstAudioPredicate();
    }


    public static Predicate<MediaTrack> hasIndex(int i) {
        return new IndexPredicate(i);
    }


    public static Predicate<MediaTrack> hasUri(URI uri) {
        // Rejects null when the predicate is built, since UriPredicate would otherwise fail on its
        // first use.
        Preconditions.checkNotNull(uri, "uri is null");
        return new UriPredicate(uri);
    }


    public static Predicate<MediaTrack> hasAnyUri(Iterable<URI> uris) {
        Preconditions.checkNotNull(uris, "uris is null");
        // Guava's or copies the transformed predicates at once, so a null URI in uris fails here
        // through hasUri. An empty iterable yields a predicate that matches nothing.
        return Predicates.<MediaTrack>or(Iterables.transform(uris, new UriToPredicate()));
    }
}
