package de.lanteno.media.av.opengl;

/**
 * Light source parameters of GL.lightfv.
 */
public enum LightParameter {
	GL_AMBIENT(0x1200),
	GL_DIFFUSE(0x1201),
	GL_POSITION(0x1203);

	public final int value;

	private LightParameter(int value) {
		this.value = value;
	}
}
