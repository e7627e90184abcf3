package de.lanteno.media.av.opengl;

/**
 * Component types of vertex attributes.
 */
public enum AttribType {
	GL_FLOAT(0x1406);

	public final int value;

	private AttribType(int value) {
		this.value = value;
	}
}
