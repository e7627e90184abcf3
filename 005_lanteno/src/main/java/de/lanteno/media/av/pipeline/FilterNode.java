/*
 * Drops buffers whose stream matches the filter predicate and forwards all others unchanged, while
 * every input stream is passed through in the stream mapping.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.collect.ImmutableList;

import de.lanteno.media.av.Buffer;
import de.lanteno.media.av.stream.MediaStream;

public class FilterNode extends PipelineStageBase {

	@Override
	protected void configureStreams() {
		ImmutableList<MediaStream> inputs = getInputStreams();
		StreamMapping streamState = getStreamMapping();
		for (MediaStream input : inputs) {
			streamState.passThrough(input);
		}
	}

	@Override
	protected Buffer produce() {
		Buffer nextBuffer = getUpstream().nextBuffer();
		if (nextBuffer == null) {
			return null;
		}
		// A match means drop: the buffer is released and another buffer is requested in its place.
		if (getFilter().get().apply(nextBuffer.getAttribute(MediaStream.class))) {
			nextBuffer.release();
			return nextBuffer();
		} else {
			return nextBuffer;
		}
	}
}
