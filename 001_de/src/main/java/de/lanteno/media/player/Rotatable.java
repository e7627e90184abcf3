package de.lanteno.media.player;

/**
 * This interface specifies the functionality of media elements capable
 * of being rotated by multiples of 90°.
 */
public interface Rotatable {

	/**
	 * Sets the rotation to apply.
	 * @param rotation the rotation to apply
	 */
	public void setRotation(Rotation rotation);
	
	/**
	 * Returns the current rotation setting.
	 * @return the current rotation setting
	 */
	public Rotation getRotation();
	
}
