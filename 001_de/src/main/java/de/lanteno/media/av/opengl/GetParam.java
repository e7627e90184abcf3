/*
 * Maps parameter names for GL.getInteger to GL codes, such as the version numbers and the
 * extension count.
 */
package de.lanteno.media.av.opengl;

/**
 * Parameter names read with GL.getInteger.
 */
public enum GetParam {
	GL_FRAMEBUFFER_BINDING(0x8CA6),
	GL_MAJOR_VERSION(0x821B),
	GL_MINOR_VERSION(0x821C),
	GL_NUM_EXTENSIONS(0x821D);

	public final int value;

	private GetParam(int value) {
		this.value = value;
	}
}
