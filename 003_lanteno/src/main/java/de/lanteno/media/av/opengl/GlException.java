/*
 * Unchecked base exception for OpenGL failures that carry only a message.
 */
package de.lanteno.media.av.opengl;

public class GlException extends RuntimeException {

	public GlException(String message) {
		super(message);
	}

}
