/*
 * Callbacks from MediaBuffer on creation and disposal, and from LeakChecker after collection.
 */
package de.lanteno.media.av;

public interface BufferListener {

	public void onCopy(MediaBuffer buffer, MediaBuffer parent);
	public void onDispose(MediaBuffer buffer);
	public void onLeak(LeakChecker leakChecker);
}
