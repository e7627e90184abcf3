/*
 * Maps link status 0 and 1 to GL_FALSE and GL_TRUE.
 */
package de.lanteno.media.av.opengl;

/**
 * Values of GL_LINK_STATUS.
 */
public enum ProgramStatus {
	GL_FALSE(0),
	GL_TRUE(1);

	public final int value;

	private ProgramStatus(int value) {
		this.value = value;
	}

	/**
	 * Any int other than 0 or 1 throws IllegalArgumentException, so a nonzero "true" other than 1
	 * is not accepted.
	 */
	public static ProgramStatus fromValue(int value) {
		for (ProgramStatus constant : ProgramStatus.values()) {
			if (value == constant.value) return constant;
		}
		throw new IllegalArgumentException("Unknown value: " + value);
	}
}
