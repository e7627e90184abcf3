/*
 * Maps compile status 0 and 1 to GL_FALSE and GL_TRUE.
 */
package de.lanteno.media.av.opengl;

/**
 * Values of GL_COMPILE_STATUS.
 */
public enum ShaderCompileStatus {
	GL_FALSE(0),
	GL_TRUE(1);

	public final int value;

	private ShaderCompileStatus(int value) {
		this.value = value;
	}

	/**
	 * Searches both constants by value. Any other int throws IllegalArgumentException, so only
	 * exactly 1 counts as compiled.
	 */
	public static ShaderCompileStatus fromValue(int value) {
		for (ShaderCompileStatus constant : ShaderCompileStatus.values()) {
			if (value == constant.value) return constant;
		}
		throw new IllegalArgumentException("Unknown value: " + value);
	}
}
