/*
 * Lists the texture binding targets, each with its GL enum value. fromValue turns a raw GL target
 * back into its constant.
 */
package de.lanteno.media.av.opengl;

public enum TextureTarget {

	GL_TEXTURE_1D     (0x0DE0),
	GL_TEXTURE_2D     (0x0DE1),
	GL_TEXTURE_3D     (0x806F),
	
	GL_TEXTURE_RECTANGLE_ARB (0x84F5),
	;

	public final int value;

	private TextureTarget(int value) {
		this.value = value;
	}

	/**
	 * Scans every constant and throws IllegalArgumentException when nothing matches, so it never
	 * returns null.
	 */
	public static TextureTarget fromValue(int value) {
		TextureTarget[] values = TextureTarget.values();
		for (TextureTarget v : values) {
			if (value == v.value) {
				return v;
			}
		}
		throw new IllegalArgumentException("Unknown texture target: " + value);
	}
	
}
