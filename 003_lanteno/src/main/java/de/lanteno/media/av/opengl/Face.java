/*
 * Names the OpenGL face-selector constant used here with its numeric GL value.
 */
package de.lanteno.media.av.opengl;

public enum Face {
	
	GL_FRONT        (0x0404),
	;

	public final int value;

	private Face(int value) {
		this.value = value;
	}
	
}
