/*
 * Rotation choices with their angle in degrees, where AUTOMATIC stores 0 like KEEP_ORIENTATION.
 * getRadians converts the stored degrees.
 */
package de.lanteno.media.av;

public enum Rotation 
{
	KEEP_ORIENTATION(0),
	ROTATE_90(90),
	ROTATE_180(180),
	ROTATE_270(270),
	AUTOMATIC(0)
	
	;
	
	private final float degrees;
	
	private Rotation(float degress)
	{
		this.degrees = degress;
	}
	
	public float getDegrees() {
		return degrees;
	}

	public double getRadians() {
		return Math.toRadians(degrees);
	}
}
