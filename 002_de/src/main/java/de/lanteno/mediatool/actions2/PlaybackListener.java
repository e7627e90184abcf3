/*
 * Callback contract for player events. Each method except onEvent receives the PlayerController
 * that raised the event, plus event data such as a track and frame number, a marker, or a seek or
 * time position. PlaybackAdapter provides empty defaults for all of them.
 */
package de.lanteno.mediatool.actions2;

import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.components.metadata.Marker2;

public interface PlaybackListener {
    void onMediaOpened(PlayerController message);
    void onPlay(PlayerController message);
    void onPause(PlayerController message);
    void onStop(PlayerController message);
    void onClipFrame(PlayerController message, MediaTrack mediaTrack, long frameNumber);
    void onMarkerChanged(PlayerController message, Marker2 marker);
    void onSeek(PlayerController message, long position);
    void onTimeChanged(PlayerController message, long time);
    void onEnd(PlayerController message);
    /**
     * Carries a decoder buffer rather than the controller, so an implementation cannot tell from
     * this call alone which player sent it.
     */
    void onEvent(MediaBuffer message);
}
