/*
 * Matches streams whose media type is AUDIO and rejects null, without checking whether a stream
 * implements AudioStream.
 */
package de.lanteno.media.av.streams;

import com.google.common.base.Predicate;

import de.lanteno.media.av.MediaType;

class AudioTypeFilter implements Predicate<Stream2> {
    AudioTypeFilter() {
        // empty
    }

    @Override
    public boolean apply(Stream2 s) {
        return s != null && MediaType.AUDIO == s.getMediaType();
    }
}
