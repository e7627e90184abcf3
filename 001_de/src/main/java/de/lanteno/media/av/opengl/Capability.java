package de.lanteno.media.av.opengl;

/**
 * Server-side capabilities of GL.enable.
 */
public enum Capability {
	GL_BLEND(0x0BE2);

	public final int value;

	private Capability(int value) {
		this.value = value;
	}
}
