/*
 * Checked connect or disconnect failure; during upload a connect failure becomes a
 * TransferException and a disconnect failure is only logged.
 */
package de.lanteno.media.components.upload;

public class ConnectionException extends Exception {

	public ConnectionException(String msg) {
		super(msg);
	}

	public ConnectionException(Throwable cause) {
		super(cause);
	}

	public ConnectionException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
