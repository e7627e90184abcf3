package de.lanteno.media.components.extraction;

import de.lanteno.content.Entry;
import de.lanteno.media.components.metadata.Marker2;

/**
 * Interface for listening to the progress a {@link MetadataExtractionTask} makes.
 * Call back methods are invoked when an {@link Entry} or an {@link Marker2}
 * finishes processing.
 */
public interface ProcessingObserver {

	/**
	 * Method called when an {@link Entry} has been processed
	 *
	 * @param item that finished processing
	 */
	default void onItemProcessed(Entry item) { }

	/**
	 * Method called when an {@link Marker2} has been processed
	 *
	 * @param marker that finished processing
	 */
	default void onEntryProcessed(Marker2 marker) { }
}
