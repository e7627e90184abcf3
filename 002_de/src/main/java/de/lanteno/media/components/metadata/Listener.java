/*
 * Defines the callbacks of a metadata pass over sources, each with an empty or null default, so
 * implementers override only the events they need. createHandler wraps the listener in a
 * DefaultHandler.
 */
package de.lanteno.media.components.metadata;

import de.lanteno.content.RegularFile;
import de.lanteno.media.codec.MediaBuffer;

import java.io.IOException;
import java.util.List;

public interface Listener<T> {
	
	default Handler createHandler() {
		return new DefaultHandler(this);
	}
	
	default void onSourcesChanged(List<RegularFile> source, List<Marker> dest) {}
	
	default void onSourceSet(SourceSetEvent event) {}
	
	default void onSourceUpdated(SourceSetEvent event) {}
	
	/**
	 * Only this callback declares IOException.
	 */
	default void onSourceReplaced(SourceReplacedEvent event) throws IOException {}
	
	default void onSampleAdded(Marker sample, MediaBuffer before, MediaBuffer after) {}
	
	default void onFinish() {}
	
	default void onReset() {}
	
	/**
	 * Returns null unless overridden.
	 */
	default T getResult() {
		return null;
	}
}
