package de.lanteno.media.player;

/**
 * This interface specifies the functionality of elements that can be
 * enabled or disabled.
 *
 */
public interface Enableable {

	/**
	 * Sets the enabled state of this element.
	 * @param value the enabled state to set
	 */
	public void setEnabled(boolean value);
	
	/**
	 * Returns true if this element is enabled.
	 * @return true if this element is enabled
	 */
	public boolean isEnabled();
	
}
