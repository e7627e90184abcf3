/*
 * Removes the streams matched by the filters from the stream graph, and at run time discards
 * upstream buffers that belong to those streams.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.streams.Stream2;

public class FilterStage extends AVElement {
	
	@Override
	protected void linkSelectors() {
		
		ImmutableList<Stream2> selectedStreams = filteredStreams();
		StreamGraph streamGraph = getStreamView();

		for (Stream2 selectedStream : selectedStreams) {
			streamGraph.dropStream(selectedStream);
		}
	}

	@Override
	protected MediaBuffer produce() {
		
		MediaBuffer upstream = findUpstream().getBuffer();
		Stream2 inStream = upstream.getMetadata(Stream2.class);
		
		// A matching buffer is released and replaced by whatever getBuffer returns; any other
		// buffer passes through unchanged.
		if (((Predicate) getFilters().getValue()).apply(inStream)) {
			upstream.release();
			return getBuffer();
		} 
		
		return upstream;
	}
}
