/*
 * Implements every PlaybackListener method with an empty body, so a subclass overrides only the
 * callbacks it needs and the rest do nothing. Nothing here keeps state or calls back into the
 * player, so one instance can listen to several controllers.
 */
package de.lanteno.mediatool.controls;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.components.metadata.Marker;

public class PlaybackListenerAdapter implements PlaybackListener
{
    @Override
    public void onInitialized(PlaybackController player) { }
    @Override
    public void onReady(PlaybackController player) { }
    @Override
    public void onPlaying(PlaybackController player) { }
    @Override
    public void onFrameChanged(PlaybackController player, Stream2 stream, long frame) { }
    @Override
    public void onPaused(PlaybackController player) { }
    @Override
    public void onMarkerChanged(PlaybackController patlyer, Marker marker) { }
    @Override
    public void onRepeatCountChanged(PlaybackController player, long count) { }
    @Override
    public void onPositionChanged(PlaybackController player, long pos) { }
    @Override
    public void onDisposed(PlaybackController player) { }
    @Override
    public void onStatusChanged(MediaBuffer buffer) { }
}
