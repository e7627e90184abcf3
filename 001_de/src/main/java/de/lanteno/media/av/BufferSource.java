package de.lanteno.media.av;

/**
 * Something a pipeline stage pulls its next buffer from.
 */
public interface BufferSource {

	public MediaBuffer pullBuffer();
}
