/*
 * Reports a job error with the given message, and only that message reaches the base exception.
 */
package de.lanteno.media.components.telestream;

class VantageJobException extends VantageException {

	VantageJobException(VantageJob job, String message) {
		super(message);
	}

}
