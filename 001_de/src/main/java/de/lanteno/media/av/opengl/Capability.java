/*
 * Maps server-side capabilities for GL.enable to their GL codes; GL_LIGHT1 is GL_LIGHT0 plus one.
 */
package de.lanteno.media.av.opengl;

/**
 * Server-side capabilities of GL.enable.
 */
public enum Capability {
	GL_BLEND(0x0BE2),
	GL_DEPTH_TEST(0x0B71),
	GL_LIGHTING(0x0B50),
	GL_LIGHT0(0x4000),
	GL_LIGHT1(0x4001);

	public final int value;

	private Capability(int value) {
		this.value = value;
	}
}
