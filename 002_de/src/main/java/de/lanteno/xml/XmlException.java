/*
 * Checked exception for XML failures, carrying a message and optionally a cause.
 */
package de.lanteno.xml;

public class XmlException extends Exception {

	public XmlException(String message, Throwable cause) {
		super(message, cause);
	}

	public XmlException(String message) {
		super(message);
	}

}
