/*
 * Implements every PlaybackListener callback with an empty body. A subclass can override only the
 * events it cares about, and every other notification is received and ignored.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.components.metadata.Marker2;

public class PlaybackAdapter implements PlaybackListener {

    @Override
    public void onMediaOpened(PlayerController message) {

    }

    @Override
    public void onPlay(PlayerController message) {

    }

    @Override
    public void onPause(PlayerController message) {

    }

    /**
     * Receives the track and frame number of each clip frame the controller reports; this class
     * does nothing with them.
     */
    @Override
    public void onClipFrame(PlayerController message, MediaTrack mediaTrack, long frameNumber) {

    }

    @Override
    public void onStop(PlayerController message) {

    }

    @Override
    public void onMarkerChanged(PlayerController message, Marker2 marker) {

    }

    @Override
    public void onSeek(PlayerController message, long position) {

    }

    @Override
    public void onTimeChanged(PlayerController message, long time) {

    }

    @Override
    public void onEnd(PlayerController message) {

    }

    /**
     * The only callback that gets a MediaBuffer instead of the controller; it is ignored here like
     * the rest.
     */
    @Override
    public void onEvent(MediaBuffer message) {

    }
}
