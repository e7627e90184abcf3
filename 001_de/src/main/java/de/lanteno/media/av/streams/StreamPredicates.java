/*
 * Factory for Guava stream predicates that select by media kind, main or first stream, track id or
 * URI. anyUri combines several single-URI predicates.
 */
package de.lanteno.media.av.streams;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import java.net.URI;

public class StreamPredicates {
    public static Predicate<Stream2> mainVideo(MediaContainer container) {
        // The container's main video stream is read at this call, not when the predicate is
        // applied.
        return new MainVideoFilter(container);
    }

    public static Predicate<Stream2> firstVideo() {
        // Returns a fresh stateful filter, so each pass over a stream list needs its own call.
        return new FirstVideoFilter();
    }

    public static Predicate<Stream2> videoStreams() {
        return new VideoStreamFilter();
    }

    public static Predicate<Stream2> audioType() {
        return new AudioTypeFilter();
    }

    public static Predicate<Stream2> mainAudio(MediaContainer container) {
        return new MainAudioFilter(container);
    }

    public static Predicate<Stream2> firstAudio() {
        return new FirstAudioFilter();
    }

    public static Predicate<Stream2> trackId(int trackId) {
        return new TrackIdFilter(trackId);
    }

    public static Predicate<Stream2> uri(URI testAddress) {
        // A null URI throws NullPointerException here, rather than later when the predicate runs.
        Preconditions.checkNotNull(testAddress, "uri is null");
        return new UriFilter(testAddress);
    }

    public static Predicate<Stream2> anyUri(Iterable<URI> testAddresses) {
        Preconditions.checkNotNull(testAddresses, "uris is null");
        // A stream matches when any of the URI predicates matches; an empty iterable gives a
        // predicate that never matches.
        return Predicates.or(Iterables.transform(testAddresses, new Function<URI, Predicate<Stream2>>() {
            @Override
            public Predicate<Stream2> apply(URI testAddress) {
                return uri(testAddress);
            }
        }));
    }
}
