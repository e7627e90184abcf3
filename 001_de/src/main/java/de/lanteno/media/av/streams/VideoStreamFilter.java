/*
 * Matches streams that implement VideoStream, whatever media type they report; null never matches.
 */
package de.lanteno.media.av.streams;

import com.google.common.base.Predicate;

class VideoStreamFilter implements Predicate<Stream2> {
    VideoStreamFilter() {
        // empty
    }

    @Override
    public boolean apply(Stream2 s) {
        return s instanceof VideoStream;
    }
}
