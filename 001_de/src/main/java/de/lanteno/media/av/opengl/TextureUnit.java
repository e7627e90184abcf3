/*
 * Texture units for GL.activeTexture, each holding its GL constant and its unit number.
 */
package de.lanteno.media.av.opengl;

public enum TextureUnit {
	GL_TEXTURE0(0x84C0, 0),
	GL_TEXTURE1(0x84C1, 1),
	GL_TEXTURE2(0x84C2, 2),
	GL_TEXTURE3(0x84C3, 3),
	GL_TEXTURE4(0x84C4, 4),
	GL_TEXTURE5(0x84C5, 5),
	GL_TEXTURE6(0x84C6, 6),
	GL_TEXTURE7(0x84C7, 7),
	GL_TEXTURE8(0x84C8, 8);

	public final int value;
	/**
	 * index equals value minus 0x84C0; for example, GL_TEXTURE3 gives 0x84C3 − 0x84C0 = 3.
	 */
	public final int index;

	private TextureUnit(int value, int index) {
		this.value = value;
		this.index = index;
	}
}
