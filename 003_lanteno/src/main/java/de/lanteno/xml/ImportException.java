/*
 * Checked exception with message-only and message-plus-cause constructors.
 */
package de.lanteno.xml;

@SuppressWarnings("serial")
public class ImportException extends Exception {
	
	public ImportException(final String message, final Throwable cause) {
		super(message, cause);
	}
	
	public ImportException(final String message) {
		super(message);
	}
}
