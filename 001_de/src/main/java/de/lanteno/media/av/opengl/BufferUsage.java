package de.lanteno.media.av.opengl;

/**
 * Usage hints of GL.bufferData.
 */
public enum BufferUsage {
	GL_DYNAMIC_DRAW(0x88E8);

	public final int value;

	private BufferUsage(int value) {
		this.value = value;
	}
}
