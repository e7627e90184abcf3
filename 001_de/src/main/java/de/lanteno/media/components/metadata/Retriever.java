package de.lanteno.media.components.metadata;

/**
 * Retriever for metadata results.
 *
 * @param <T> the metadata type
 */
interface Retriever<T>
{
	/**
	 * Produces the metadata value and declares no checked exceptions.
	 */
	T retrieve();
}
