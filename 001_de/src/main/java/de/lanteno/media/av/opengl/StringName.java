/*
 * Selects which GL information string GL.getString or GL.getStringi returns.
 */
package de.lanteno.media.av.opengl;

public enum StringName {
	GL_VENDOR(0x1F00), // GL_VENDOR 
	GL_RENDERER(0x1F01), // GL_RENDERER 
	GL_VERSION(0x1F02), // GL_VERSION 
	GL_EXTENSIONS(0x1F03); // GL_EXTENSIONS 

	public final int value;

	private StringName(int value) {
		this.value = value;
	}
}
