/*
 * Lists the first four fixed-function light names with their GL enum values.
 */
package de.lanteno.media.av.opengl;

public enum Light {
	
	GL_LIGHT0       (0x4000),
	GL_LIGHT1       (0x4001),
	GL_LIGHT2       (0x4002),
	GL_LIGHT3       (0x4003),
	;

	public final int value;

	private Light(int value) {
		this.value = value;
	}
	
}
