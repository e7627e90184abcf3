/*
 * Declares the callbacks a listener receives about a TimelinePlayer: opening, closing, starting,
 * stopping and disposal, source, marker, loop-count and position changes, and raw media buffers.
 * All ten methods are abstract, so an implementer must define each one.
 */
package de.lanteno.mediatool.playback;

import de.lanteno.media.av.Buffer;
import de.lanteno.media.av.stream.StreamState;
import de.lanteno.media.components.cache.MediaRecord;

public interface PlayerListener {
	
	void onOpened(TimelinePlayer player);
	
	void onClosed(TimelinePlayer player);

	void onStarted(TimelinePlayer player);

	void onSourceChanged(TimelinePlayer player, StreamState oldState, long millis);

	void onStopped(TimelinePlayer player);

	void onMarkerChanged(TimelinePlayer player, MediaRecord current);

	void onLoopCountChanged(TimelinePlayer player, long value);

	void onPositionChanged(TimelinePlayer player, long posn);

	void onDisposed(TimelinePlayer player);

	void onMediaEvent(Buffer event);
	
}
