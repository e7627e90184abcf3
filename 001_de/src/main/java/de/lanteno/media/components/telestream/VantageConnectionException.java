/*
 * Wraps any failure reaching the Vantage server under one fixed message, keeping the cause.
 */
package de.lanteno.media.components.telestream;

class VantageConnectionException extends VantageException {

	VantageConnectionException(Throwable cause) {
		super("Error connecting to vantage server.", cause);
	}

}
