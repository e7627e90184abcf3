/*
 * Yields the audio codec of the container's audio track; ClipVariable has already returned null
 * when that track is missing.
 */
package de.lanteno.mediatool.variables;

import de.lanteno.media.av.info.AudioTrack;

import java.util.Set;

final class ClipNameVariable extends ClipVariable {

    ClipNameVariable(String key, String label, String description, Set<Context> contexts) {
        super(key, label, description, contexts);
    }

    @Override
    protected Object extractClip(AudioTrack track) {
        return track.getAudioCodec();
    }
}
