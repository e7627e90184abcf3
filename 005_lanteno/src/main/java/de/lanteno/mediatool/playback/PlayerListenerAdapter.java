/*
 * Implements every PlayerListener callback as an empty method. A subclass can override only the
 * events it cares about, and the other notifications then have no effect. The parameter names
 * differ from the interface, but every signature matches it.
 */
package de.lanteno.mediatool.playback;

import de.lanteno.media.av.Buffer;
import de.lanteno.media.av.stream.StreamState;
import de.lanteno.media.components.cache.MediaRecord;

public class PlayerListenerAdapter implements PlayerListener {
	
	@Override
	public void onOpened(TimelinePlayer player) { }
	
	@Override
	public void onClosed(TimelinePlayer timelinePlayer) { }

	@Override
	public void onStarted(TimelinePlayer timelinePlayer) { }

	@Override
	public void onSourceChanged(TimelinePlayer timelinePlayer, StreamState oldState, long millis) { }

	@Override
	public void onStopped(TimelinePlayer timelinePlayer) { }

	@Override
	public void onMarkerChanged(TimelinePlayer timelinePlayer, MediaRecord current) { }

	@Override
	public void onLoopCountChanged(TimelinePlayer timelinePlayer, long value) { }

	@Override
	public void onPositionChanged(TimelinePlayer timelinePlayer, long posn) { }

	@Override
	public void onDisposed(TimelinePlayer player) { }

	/**
	 * Unlike the other callbacks, this one receives no player argument. A subclass attached to
	 * several players therefore cannot tell from the call which player delivered the buffer.
	 */
	@Override
	public void onMediaEvent(Buffer event) { }
	

}
