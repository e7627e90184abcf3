/*
 * Holds texture parameter values, including filter modes, wrap modes and GL_TRUE, each with its GL
 * enum value. fromValue maps a raw int back to a constant.
 */
package de.lanteno.media.av.opengl;

public enum TextureFilter {
	
	GL_NEAREST      (0x2600),
	GL_LINEAR       (0x2601),
	GL_LINEAR_MIPMAP_LINEAR (0x2703),
	
	GL_CLAMP_TO_BORDER (0x812D),
	GL_CLAMP_TO_EDGE (0x812F),
	
	GL_TRUE         (1),
	;
	
	public final int value;
	
	private TextureFilter(int value) {
		this.value = value;
	}

	/**
	 * Does a linear scan over all constants, so for example 0x2601 returns GL_LINEAR. Any unlisted
	 * int throws IllegalArgumentException.
	 */
	public static TextureFilter fromValue(int value) {
		TextureFilter[] values = values();
		for (TextureFilter v : values) {
			if (value == v.value) {
				return v;
			}
		}
		throw new IllegalArgumentException("Unknown value: " + value);
	}

}
