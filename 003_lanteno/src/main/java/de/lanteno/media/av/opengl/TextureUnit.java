/*
 * Pairs each texture unit's GL enum with its zero-based index.
 */
package de.lanteno.media.av.opengl;

public enum TextureUnit {
	
	/**
	 * glValue is 0x84C0 plus index, so GL_TEXTURE3 is 0x84C3 with index 3. The index is what a
	 * sampler uniform receives, while glValue goes to active-texture selection.
	 */
	GL_TEXTURE0                   (0x84C0, 0),
	GL_TEXTURE1                   (0x84C1, 1),
	GL_TEXTURE2                   (0x84C2, 2),
	GL_TEXTURE3                   (0x84C3, 3),
	GL_TEXTURE4                   (0x84C4, 4),
	GL_TEXTURE5                   (0x84C5, 5),
	GL_TEXTURE6                   (0x84C6, 6),
	GL_TEXTURE7                   (0x84C7, 7),
	GL_TEXTURE8                   (0x84C8, 8),
	;
	
	public final int glValue;
	public final int index;
	
	private TextureUnit(int glValue, int index) {
		this.glValue = glValue;
		this.index = index;
	}

}
