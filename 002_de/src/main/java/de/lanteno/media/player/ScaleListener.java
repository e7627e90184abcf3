/*
 * Callback that receives the new scale factor when a player's scale changes.
 */
package de.lanteno.media.player;

public interface ScaleListener {
	void scaleChanged(float scale);
}
