package de.lanteno.media.av.opengl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unchecked GL error wrapping one GL.ErrorCode; its message is the code's name followed by its
 * numeric value in parentheses.
 */
public class GlErrorException extends GlException {

	private static Logger logger = LoggerFactory.getLogger(GlException.class);
	
	private GlErrorException(GL.ErrorCode error) {
		super(error.name() + "(" + error.getValue() + ")");
	}

	/**
	 * Reads the pending GL error and throws unless it is GL_NO_ERROR.
	 */
	public static void checkError() {
		GL.ErrorCode error = GL.getError();
		throwOnError(error);
	}

	public static void throwOnError(GL.ErrorCode error) {
		if (error != GL.ErrorCode.GL_NO_ERROR) {
			throw new GlErrorException(error);
		}
	}

	/**
	 * The error is only queried when debug logging is on. The exception is logged, not thrown,
	 * just to carry a stack trace.
	 */
	static void logIfError() {
		if (logger.isDebugEnabled()) {
			GL.ErrorCode error = GL.getError();
			if (error != GL.ErrorCode.GL_NO_ERROR) {
				logger.debug("opengl error check failed", new GlErrorException(error));
			}
		}
	}

}
