/*
 * Lists the material parameters, each with its GL enum value; three of them share values with
 * LightParam.
 */
package de.lanteno.media.av.opengl;

public enum MaterialParam {
	
	GL_EMISSION     (0x1600),
	GL_SHININESS    (0x1601),
	GL_AMBIENT      (0x1200),
	GL_DIFFUSE      (0x1201),
	GL_SPECULAR     (0x1202),
	;

	public final int value;

	private MaterialParam(int value) {
		this.value = value;
	}
	
}
