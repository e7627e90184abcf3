/*
 * Lists the light parameters that can be set, each with its GL enum value.
 */
package de.lanteno.media.av.opengl;

public enum LightParam {
	
	GL_AMBIENT      (0x1200),
	GL_DIFFUSE      (0x1201),
	GL_SPECULAR     (0x1202),
	GL_POSITION     (0x1203),
	;

	public final int value;

	private LightParam(int value) {
		this.value = value;
	}
	
}
