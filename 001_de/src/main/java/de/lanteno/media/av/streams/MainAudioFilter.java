/*
 * Matches streams equal to the container's main audio stream, which is read once at construction;
 * with no main audio, it matches nothing.
 */
package de.lanteno.media.av.streams;

import com.google.common.base.Predicate;

class MainAudioFilter implements Predicate<Stream2> {
    final MediaContainer container;
    private AudioStream mainAudio;

    MainAudioFilter(MediaContainer cont) {
        container = cont;
        mainAudio = container.getMainAudioStream();
    }

    @Override
    public boolean apply(Stream2 s) {
        return mainAudio != null && mainAudio.equals(s);
    }
}
