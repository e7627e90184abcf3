package de.lanteno.media.av.opengl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unchecked GL error wrapping one GLError; its message is the code's name followed by its
 * numeric value in parentheses.
 */
public class GlErrorException extends GlException {

	private static Logger logger = LoggerFactory.getLogger(GlException.class);
	
	private GlErrorException(GLError error) {
		super(error.name() + "(" + error.value + ")");
	}

	/**
	 * Reads the pending GL error and throws unless it is GL_NO_ERROR.
	 */
	public static void checkError() {
		throwOnError(GL.getError());
	}

	public static void throwOnError(GLError error) {
		if (error != GLError.GL_NO_ERROR) {
			throw new GlErrorException(error);
		}
	}

	/**
	 * The error is only queried when debug logging is on. The exception is logged, not thrown,
	 * just to carry a stack trace.
	 */
	static void logIfError() {
		if (logger.isDebugEnabled()) {
			GLError error = GL.getError();
			if (error != GLError.GL_NO_ERROR) {
				logger.debug("opengl error check failed", new GlErrorException(error));
			}
		}
	}

}
