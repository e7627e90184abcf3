package de.lanteno.media.player;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This enum type is used to indicate the rotation to apply to the
 * video data during playback.
 *
 */
public enum Rotation {

	DEGREE_0(0),
	DEGREE_90(90),
	DEGREE_180(180),
	DEGREE_270(270);
	
	private static Logger logger = LoggerFactory.getLogger(Rotatable.class);
	
	private final int degrees;
	
	private Rotation(int degrees) {
		this.degrees = degrees;
	}
	
	public int getDegrees() {
		return degrees;
	}
	
	/**
	 * Returns the rotation for the given angle value.
	 * @param angle the angle value (for example -90 or 270)
	 * @return the matching rotation, DEGREE_0 for unsupported angles
	 */
	public static Rotation fromAngle(float angle) {
		// The angle is truncated to int, so only the listed values match. For example, 89.9
		// becomes 89 and falls back to DEGREE_0 with a warning.
		switch((int)angle) {
			case   0:
			case 360: return DEGREE_0;
			case  90:
			case -270: return DEGREE_90;
			case 180:
			case -180: return DEGREE_180;
			case 270:
			case -90: return DEGREE_270;
			default:
				logger.warn("Unsupported angle: " + angle);
		}
		return DEGREE_0;
	}
	
}
