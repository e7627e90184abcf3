/*
 * Maps texture internal-format names to their GL enum values. Callers pass `value` to GL, covering
 * legacy luminance, normalized 8/16-bit and floating-point RGBA formats.
 */
package de.lanteno.media.av.opengl;

public enum InternalFormat {

	GL_LUMINANCE16   (0x8042),
	GL_LUMINANCE     (0x1909),

	GL_R8            (0x8229),
	GL_R16           (0x822A),

	GL_RG8           (0x822B),
	GL_RG16          (0x822C),

	GL_RGB           (0x1907),
	GL_RGB16         (0x8054),
	GL_RGB8          (0x8051),

	GL_RGBA          (0x1908),
	GL_RGBA8         (0x8058),
	GL_RGBA16        (0x805B),

	GL_RGBA16F       (0x881A),
	GL_RGBA32F       (0x8814),

	;

	public final int value;

	private InternalFormat(int value) {
		this.value = value;
	}

}
