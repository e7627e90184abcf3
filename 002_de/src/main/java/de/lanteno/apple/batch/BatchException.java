/*
 * Checked exception for batch monitoring errors, with an optional cause.
 */
package de.lanteno.apple.batch;

public class BatchException extends Exception
{
	public BatchException(String message) {
		super(message);
	}

	public BatchException(String message, Throwable e) {
		super(message, e);
	}
}
