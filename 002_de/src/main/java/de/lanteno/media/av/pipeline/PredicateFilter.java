/*
 * Drops buffers of tracks that match the element's predicate. onStart removes the stream-graph
 * configuration of the selected tracks, and produceBuffer releases each matching buffer and
 * recursively fetches the next, passing the others through.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.collect.ImmutableList;

import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.av.info.MediaTrack;

public class PredicateFilter extends AbstractAVElement {

	@Override protected void onStart() {
		ImmutableList<MediaTrack> unselected = selectedElements();
		StreamGraph s = getElementStreams();
		for (MediaTrack i : unselected) {
			s.removeConfigFor(i);
		}
	}

	@Override protected MediaBuffer produceBuffer() {
		MediaBuffer b = findUpstream().nextBuffer();
		MediaTrack s = b.get(MediaTrack.class);
		if (getPredicate().get().apply(s)) {
			b.release();
			return nextBuffer();
		}
		return b;
	}
}
