/*
 * Matches only the track the container reports as its audio track. That track is read once in the
 * constructor, so later changes to the container are not seen.
 */
package de.lanteno.media.av.info;

import com.google.common.base.Predicate;

final class PrimaryAudioPredicate implements Predicate<MediaTrack> {

    final MediaContainer source;
    private AudioTrack selected;


    PrimaryAudioPredicate(final MediaContainer source) {
        this.source = source;
        selected = source.getAudioTrack();
    }


    public boolean matches(final MediaTrack track) {
        // When the container had no audio track, selected is null and every track is rejected.
        return selected != null && selected.equals(track);
    }


    @Override
    public boolean apply(final MediaTrack input) {
        return matches(input);
    }


}
