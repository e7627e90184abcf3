package de.lanteno.media.av.opengl;

/**
 * Light sources of the fixed-function pipeline.
 */
public enum LightIndex {
	GL_LIGHT0(0x4000),
	GL_LIGHT1(0x4001);

	public final int value;

	private LightIndex(int value) {
		this.value = value;
	}
}
