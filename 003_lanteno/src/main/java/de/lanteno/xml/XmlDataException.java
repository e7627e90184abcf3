package de.lanteno.xml;

/**
 * Checked exception that, unlike ValueParseException, is not an IOException.
 */
@SuppressWarnings("serial")
public class XmlDataException extends Exception {
	
	public XmlDataException(final String message, final Throwable cause) {
		super(message, cause);
	}
	
	public XmlDataException(final String message) {
		super(message);
	}
}
