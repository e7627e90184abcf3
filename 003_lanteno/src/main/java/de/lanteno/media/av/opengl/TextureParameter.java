/*
 * Lists the texture parameter names for filtering, wrapping and mipmap generation, each with its
 * GL enum value.
 */
package de.lanteno.media.av.opengl;

public enum TextureParameter {
	
	GL_TEXTURE_MAG_FILTER   (0x2800),
	GL_TEXTURE_MIN_FILTER   (0x2801),
	GL_TEXTURE_WRAP_S       (0x2802),
	GL_TEXTURE_WRAP_T       (0x2803),
	GL_TEXTURE_WRAP_R       (0x8072),
	
	GL_GENERATE_MIPMAP      (0x8191),
	;
	
	public final int value;
	
	private TextureParameter(int value) {
		this.value = value;
	}

}
