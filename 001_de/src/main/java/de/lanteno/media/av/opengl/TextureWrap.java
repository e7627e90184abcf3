/*
 * Values that GL.texParameteri accepts: filters, wrap modes, and GL_TRUE for mipmap generation.
 */
package de.lanteno.media.av.opengl;

public enum TextureWrap {
	GL_NEAREST(0x2600), // GL_NEAREST
	GL_LINEAR(0x2601), // GL_LINEAR 
	GL_LINEAR_MIPMAP_LINEAR(0x2703), // GL_LINEAR_MIPMAP_LINEAR 
	GL_CLAMP_TO_BORDER(0x812D), // GL_CLAMP_TO_BORDER 
	GL_CLAMP_TO_EDGE(0x812F), // GL_CLAMP_TO_EDGE 
	GL_TRUE(1); // GL_TRUE 

	public final int value;

	private TextureWrap(int value) {
		this.value = value;
	}

	/**
	 * Returns the constant with an equal value; for example, 0x812F gives GL_CLAMP_TO_EDGE. An
	 * unknown value throws IllegalArgumentException.
	 */
	public static TextureWrap fromValue(int value) {
		for (TextureWrap param : TextureWrap.values()) {
			if (value == param.value) return param;
		}
		throw new IllegalArgumentException("Unknown value: " + value);
	}
}
