/*
 * Maps GL error flags to constants; fromCode turns a raw getError result back into one.
 */
package de.lanteno.media.av.opengl;

/**
 * Error flags returned by GL.getError.
 */
public enum GLError {
	GL_NO_ERROR(0x0000),
	GL_INVALID_ENUM(0x0500),
	GL_INVALID_VALUE(0x0501),
	GL_INVALID_OPERATION(0x0502),
	GL_STACK_OVERFLOW(0x0503),
	GL_STACK_UNDERFLOW(0x0504),
	GL_OUT_OF_MEMORY(0x0505),
	GL_INVALID_FRAMEBUFFER_OPERATION(0x0506);

	public final int value;

	private GLError(int value) {
		this.value = value;
	}

	/**
	 * GL_NO_ERROR has code 0, so a call with no error maps to it. Any unlisted code throws
	 * IllegalArgumentException.
	 */
	public static GLError fromCode(int code) {
		for (GLError error : GLError.values()) {
			if (code == error.value) return error;
		}
		throw new IllegalArgumentException("Unknown value: " + code);
	}
}
