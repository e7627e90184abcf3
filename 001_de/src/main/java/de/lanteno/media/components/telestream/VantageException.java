/*
 * Base checked exception for the package's Vantage errors, with a message and an optional cause.
 */
package de.lanteno.media.components.telestream;

class VantageException extends Exception {

	VantageException(String message) {
		super(message);
	}

	VantageException(String initString, Throwable cause) {
		super(initString, cause);
	}

}
