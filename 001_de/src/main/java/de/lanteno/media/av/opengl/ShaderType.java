/*
 * Maps shader stages for GL.createShader to their GL codes.
 */
package de.lanteno.media.av.opengl;

/**
 * Shader stages of GL.createShader.
 */
public enum ShaderType {
	GL_VERTEX_SHADER(0x8B31),
	GL_FRAGMENT_SHADER(0x8B30);

	public final int value;

	private ShaderType(int value) {
		this.value = value;
	}
}
