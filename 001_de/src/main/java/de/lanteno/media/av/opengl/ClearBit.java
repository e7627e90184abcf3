package de.lanteno.media.av.opengl;

/**
 * Buffer bits that GL.clear ORs into one mask.
 */
public enum ClearBit {
	GL_COLOR_BUFFER_BIT(0x4000),
	GL_DEPTH_BUFFER_BIT(0x0100);

	public final int value;

	private ClearBit(int value) {
		this.value = value;
	}
}
