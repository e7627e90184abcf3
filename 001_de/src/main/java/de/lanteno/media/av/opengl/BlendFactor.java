package de.lanteno.media.av.opengl;

/**
 * Source and destination factors of GL.blendFunc.
 */
public enum BlendFactor {
	GL_SRC_ALPHA(0x0302),
	GL_ONE_MINUS_SRC_ALPHA(0x0303);

	public final int value;

	private BlendFactor(int value) {
		this.value = value;
	}
}
