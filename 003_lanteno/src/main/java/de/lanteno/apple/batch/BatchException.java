/*
 * Checked exception that BatchMonitor throws when a status poll fails or exits non-zero.
 */
package de.lanteno.apple.batch;

public class BatchException extends Exception {

	public BatchException(String message) {
		super(message);
	}

	public BatchException(String message, Throwable cause) {
		super(message, cause);
	}

}
