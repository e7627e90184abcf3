/*
 * Maps the face choice for GL.materialfv to its GL constant.
 */
package de.lanteno.media.av.opengl;

public enum MaterialFace {
	GL_FRONT(0x404); // GL_FRONT

	public final int value;

	private MaterialFace(int value) {
		this.value = value;
	}
}
