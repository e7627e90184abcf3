/*
 * Callbacks for a PlaybackController's lifecycle, play/pause, frame, marker, repeat-count and
 * position changes and disposal, plus a buffer status callback. Every method must be implemented,
 * or PlaybackListenerAdapter extended.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.components.metadata.Marker;

public interface PlaybackListener
{
    void onInitialized(PlaybackController player);
    void onReady(PlaybackController player);
	void onPlaying(PlaybackController player);
    void onPaused(PlaybackController player);
    void onFrameChanged(PlaybackController player, Stream2 stream, long timestamp);
	void onMarkerChanged(PlaybackController patlyer, Marker marker);
	void onRepeatCountChanged(PlaybackController player, long count);
	void onPositionChanged(PlaybackController player, long pos);
	void onDisposed(PlaybackController player);
	/**
	 * The only callback that gets a buffer instead of the player.
	 */
	void onStatusChanged(MediaBuffer buffer);
}
