/*
 * Maps framebuffer binding points to their GL codes through value.
 */
package de.lanteno.media.av.opengl;

/**
 * Framebuffer binding points.
 */
public enum FramebufferTarget {
	GL_FRAMEBUFFER(0x8D40);

	public final int value;

	private FramebufferTarget(int value) {
		this.value = value;
	}
}
