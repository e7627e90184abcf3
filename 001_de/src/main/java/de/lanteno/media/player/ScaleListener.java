package de.lanteno.media.player;

/**
 * Listener for changes of the video scale.
 */
public interface ScaleListener {

	/**
	 * Receives the new scale value after the video scale has changed.
	 */
	public void scaleChanged(float scale);
	
}
