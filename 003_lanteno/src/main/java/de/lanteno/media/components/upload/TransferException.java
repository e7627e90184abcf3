/*
 * Checked exception that upload throws, via SneakyThrows, when connecting fails.
 */
package de.lanteno.media.components.upload;

public class TransferException extends Exception {

	public TransferException(String msg, Throwable t) {
		super(msg, t);
	}
}
