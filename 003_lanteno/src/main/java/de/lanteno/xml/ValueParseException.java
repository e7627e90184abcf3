/*
 * An IOException subtype that ElementCodec throws when element text cannot be parsed.
 */
package de.lanteno.xml;

import java.io.IOException;

@SuppressWarnings("serial")
public class ValueParseException extends IOException {

	public ValueParseException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public ValueParseException(final String message) {
		super(message);
	}
}
