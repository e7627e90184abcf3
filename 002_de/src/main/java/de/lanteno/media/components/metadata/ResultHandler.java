/*
 * Callback that receives each Result of type T through process.
 */
package de.lanteno.media.components.metadata;

public interface ResultHandler<T> {

	public void process(Result<T> result);
	
}
