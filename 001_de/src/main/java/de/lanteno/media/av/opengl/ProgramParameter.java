/*
 * Maps program parameters for GL.getProgramiv to their GL codes.
 */
package de.lanteno.media.av.opengl;

/**
 * Program parameters of GL.getProgramiv.
 */
public enum ProgramParameter {
	GL_LINK_STATUS(0x8B82);

	public final int value;

	private ProgramParameter(int value) {
		this.value = value;
	}
}
