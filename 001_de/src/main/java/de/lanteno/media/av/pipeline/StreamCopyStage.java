/*
 * Adds a copy of one selected input stream to the stream graph under a new stream with its own
 * URI, then emits each matching buffer twice: first relabelled with the copy stream, then the
 * original on the next produce call.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.container.impl.StreamBuilderFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * "Stream Copy" passes the selected input stream to the output as an 
 * additional stream, without any treatment. 
 */
public class StreamCopyStage extends AVElement {

	private Stream2 input;
	/**
	 * Holds the original upstream buffer between the copy and its later return.
	 */
	private AtomicReference<MediaBuffer> buffered = new AtomicReference<>();
	private Attribute2<URI> outputUri = AttributeFactory.create("outputStreamURI", null, false, URI.class, this);

	public Attribute2<URI> getOutputUri() {
		return outputUri;
	}

	@Override
	protected void linkSelectors() {

		ImmutableList<Stream2> filtered = filteredStreams();
		// Exactly one stream must match the filters, so the loop below runs once.
		Preconditions.checkState(filtered.size()==1, "only a single input stream supported "+filtered.size());

		Stream2 selectedStream;
		StreamGraph streamGraph = getStreamView();
		for (Stream2 candidate : filtered) {
			selectedStream = candidate;
			this.input = StreamBuilderFactory
					.createBuilder(selectedStream)
					.setUri(buildUri(selectedStream))
					.build();
			streamGraph.copyStream(selectedStream, this.input);
		}
	}

	@Override
	protected MediaBuffer produce() {

		// A held original is returned before anything new is pulled from upstream.
		if (buffered.get() != null)
			return this.buffered.getAndSet(null);

		MediaBuffer upstream = findUpstream().getBuffer();
		Stream2 stream = upstream.getMetadata(Stream2.class);

		if (((Predicate) getFilters().getValue()).apply(stream)) {

			// The copy is built from the upstream buffer with its Stream2 metadata replaced by
			// input, and the original is parked for the next call.
			MediaBufferBuilder buffer = MediaBufferBuilder.from(upstream);
			buffer.setMetadata(Stream2.class, input);
			Preconditions.checkState(this.buffered.compareAndSet(null, upstream), "buffer already set");
			return buffer.create();
		} 

		return upstream;
	}

	public URI buildUri(Stream2 selectedStream) {
		URI result;
		try {
			URI uri = outputUri.getValue();
			// Without a configured output URI, the track id is used, e.g. track 2 gives
			// com.example.pipeline:copyStream=2.
			result = uri != null ? uri : new URI("com.example.pipeline", "copyStream=" + selectedStream.getTrackId(), null);
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
		return result;
	}
}
