/*
 * Maps framebuffer attachment points to GL codes; only color attachment zero is listed.
 */
package de.lanteno.media.av.opengl;

/**
 * Framebuffer attachment points.
 */
public enum FramebufferAttachment {
	GL_COLOR_ATTACHMENT0(0x8CE0);

	public final int value;

	private FramebufferAttachment(int value) {
		this.value = value;
	}
}
