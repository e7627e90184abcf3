/*
 * Checked exception that MetadataExtractionTask.process raises, wrapping whatever failed during
 * extraction or completion.
 */
package de.lanteno.media.components.extraction;

public class ProcessingException extends Exception {

	public ProcessingException(String message) {
		super(message);
	}

	public ProcessingException(String message, Throwable cause) {
		super(message, cause);
	}
}
