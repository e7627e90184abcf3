/*
 * Receives a finished AsyncDecompressJob and the DecodeStatus it ended with.
 */
package de.lanteno.red;

public interface DecodeCallback
{
	void decodeCallback(final AsyncDecompressJob completedJob, final DecodeStatus status);
}
