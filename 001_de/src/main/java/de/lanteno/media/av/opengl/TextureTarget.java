/*
 * Texture targets for GL texture and framebuffer calls, each holding its GL constant.
 */
package de.lanteno.media.av.opengl;

public enum TextureTarget {
	GL_TEXTURE_1D(0xDE0), // GL_TEXTURE_1D 
	GL_TEXTURE_2D(0xDE1), // GL_TEXTURE_2D
	GL_TEXTURE_3D(0x806F), // GL_TEXTURE_3D 

	GL_TEXTURE_RECTANGLE_ARB(0x84F5); // GL_TEXTURE_RECTANGLE_ARB 

	public final int value;

	private TextureTarget(int value) {
		this.value = value;
	}

	/**
	 * Scans the constants in order. For example, 0xDE1 gives GL_TEXTURE_2D, and a value that
	 * matches none throws IllegalArgumentException.
	 */
	public static TextureTarget fromValue(int value) {
		for (TextureTarget param : TextureTarget.values()) {
			if (value == param.value) return param;
		}
		throw new IllegalArgumentException("Unknown texture target: " + value);
	}
}
