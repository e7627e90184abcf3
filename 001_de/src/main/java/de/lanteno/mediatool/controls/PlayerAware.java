package de.lanteno.mediatool.controls;

import javax.swing.Action;

/**
 * Defines media actions requiring an associated player instance.
 */
public interface PlayerAware extends Action {

	/**
	 * Returns the player context.
	 */
	PlaybackController getPlayer();
}
