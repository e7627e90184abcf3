/*
 * Maps framebuffer status codes to constants; fromValue turns a raw code from
 * GL.checkFramebufferStatus back into one.
 */
package de.lanteno.media.av.opengl;

/**
 * Results of GL.checkFramebufferStatus.
 */
public enum FramebufferStatus {
	GL_FRAMEBUFFER_COMPLETE(0x8CD5),
	GL_FRAMEBUFFER_UNDEFINED(0x8219),
	GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT(0x8CD6),
	GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT(0x8CD7),
	GL_FRAMEBUFFER_INCOMPLETE_DRAW_BUFFER(0x8CDB),
	GL_FRAMEBUFFER_INCOMPLETE_READ_BUFFER(0x8CDC),
	GL_FRAMEBUFFER_UNSUPPORTED(0x8CDD),
	GL_FRAMEBUFFER_INCOMPLETE_MULTISAMPLE(0x8D56);

	public final int value;

	private FramebufferStatus(int value) {
		this.value = value;
	}

	/**
	 * Linear search over all eight constants. A code not listed, zero for instance, throws
	 * IllegalArgumentException instead of returning null.
	 */
	public static FramebufferStatus fromValue(int value) {
		for (FramebufferStatus constant : FramebufferStatus.values()) {
			if (value == constant.value) return constant;
		}
		throw new IllegalArgumentException("Unknown value: " + value);
	}
}
