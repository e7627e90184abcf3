/*
 * Maps shader parameters for GL.getShaderiv to their GL codes.
 */
package de.lanteno.media.av.opengl;

/**
 * Shader parameters of GL.getShaderiv.
 */
public enum ShaderParameter {
	GL_COMPILE_STATUS(0x8B81);

	public final int value;

	private ShaderParameter(int value) {
		this.value = value;
	}
}
