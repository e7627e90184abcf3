package de.lanteno.media.player;

import de.lanteno.media.player.ChangeListener2;

/**
 * This interface is used for specifying the functionality that
 * accompanies settings of the deinterlace method.
 * 
 *
 */
public interface Listenable {

	/**
	 * Sets the current deinterlace mode to the given value.
	 * @param mode the value to set
	 */
	public void setMode(FieldOrder mode);

	/**
	 * Returns the current deinterlace mode.
	 * @return the current deinterlace mode
	 */
	public FieldOrder getMode();
	
	/**
	 * Registers the given listener with this provider for updates
	 * on the deinterlace mode.
	 * @param l the listener to register
	 */
	public void addListener(ChangeListener2<FieldOrder> l);
	
	/**
	 * Unregisters the given listener with this provider from getting
	 * updates concerning the deinterlace mode.
	 * @param l the listener to unregister
	 */
	public void removeListener(ChangeListener2<FieldOrder> l);
	
}
