/*
 * Lists the material properties GL.materialfv can set, each holding the GL constant passed to the
 * native call.
 */
package de.lanteno.media.av.opengl;

public enum MaterialParameter {
	GL_EMISSION(0x1600), // GL_EMISSION 
	GL_SHININESS(0x1601), // GL_SHININESS 
	GL_AMBIENT(0x1200), // GL_AMBIENT 
	GL_DIFFUSE(0x1201), // GL_DIFFUSE 
	GL_SPECULAR(0x1202); // GL_SPECULAR 

	public final int value;

	private MaterialParameter(int value) {
		this.value = value;
	}
}
