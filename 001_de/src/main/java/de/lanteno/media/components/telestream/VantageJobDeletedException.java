/*
 * Signals that a Vantage job was deleted from the server, using a fixed message.
 */
package de.lanteno.media.components.telestream;

class VantageJobDeletedException extends VantageException {

	VantageJobDeletedException() {
		super("Vantage job deleted from server.");
	}

}
