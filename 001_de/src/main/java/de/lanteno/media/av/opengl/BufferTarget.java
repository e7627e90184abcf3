/*
 * Maps buffer binding points to their GL codes through value.
 */
package de.lanteno.media.av.opengl;

/**
 * Buffer binding points.
 */
public enum BufferTarget {
	GL_ARRAY_BUFFER(0x8892);

	public final int value;

	private BufferTarget(int value) {
		this.value = value;
	}
}
