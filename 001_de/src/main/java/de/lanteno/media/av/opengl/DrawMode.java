package de.lanteno.media.av.opengl;

/**
 * Primitive modes of GL.drawArrays and GL.begin.
 */
public enum DrawMode {
	GL_TRIANGLE_FAN(0x0006),
	GL_POLYGON(0x0009);

	public final int value;

	private DrawMode(int value) {
		this.value = value;
	}
}
