package de.lanteno.media.av.pipeline;

public interface Resettable {
	/**
	 * Resets this object
	 */
	void reset();
}
