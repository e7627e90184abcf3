/*
 * Duplicates each buffer of a selected stream onto a new stream that carries a URI. The single
 * input stream is mapped to that new stream during configuration. At run time a matching buffer is
 * first emitted retagged with the new stream, and the original is held and emitted on the next
 * call. Buffers of unselected streams pass through unchanged.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import de.lanteno.media.av.Buffer;
import de.lanteno.media.av.BufferBuilder;
import de.lanteno.media.av.stream.MediaStream;
import de.lanteno.media.av.stream.builder.StreamBuilder;
import de.lanteno.property.Property;
import de.lanteno.property.PropertyFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.atomic.AtomicReference;

public class UriOutputNode extends PipelineStageBase {

	/**
	 * Built in configureStreams, so produce relies on configuration having run first.
	 */
	private MediaStream inputStream;
	private Property<URI> outputStreamURI = PropertyFactory.create("outputStreamURI", null, false, URI.class, this);

	/**
	 * Holds at most one original buffer waiting to be emitted.
	 */
	private AtomicReference<Buffer> bufferedOutput = new AtomicReference<Buffer>();

	@Override
	protected void configureStreams() {
		ImmutableList<MediaStream> inputs = getInputStreams();
		// Exactly one input is required; two inputs fail with IllegalStateException.
		Preconditions.checkState(inputs.size() == 1, "only a single input stream supported " + inputs.size());
		StreamMapping streamState = getStreamMapping();
		for (MediaStream input : inputs) {
			inputStream = StreamBuilder.from(input).uri(buildUri(input)).build();
			streamState.map(input, inputStream);
		}
	}
	
	public Property<URI> getOutputStreamURI() {
		return outputStreamURI;
	}

	/**
	 * A configured URI wins. Otherwise the input id builds one, for example id 3 gives
	 * "de.lanteno.pipeline:copyStream=3".
	 */
	public URI buildUri(MediaStream input) {
		try {
			URI uri = outputStreamURI.get();
			if (uri == null) {
				uri = new URI("de.lanteno.pipeline", "copyStream=" + input.getId(), null);
			}
			return uri;
		} catch (URISyntaxException use) {
			throw new RuntimeException(use);
		}
	}

	@Override
	protected Buffer produce() {
		// A pending original is emitted before any new upstream buffer is pulled, so each matching
		// input yields the copy first and then the original.
		if (bufferedOutput.get() != null) {
			return bufferedOutput.getAndSet(null);
		}

		Buffer inputBuffer = getUpstream().nextBuffer();
		if (inputBuffer == null) {
			return null;
		}
		if (!getFilter().get().apply(inputBuffer.getAttribute(MediaStream.class))) {
			return inputBuffer;
		}

		BufferBuilder builder = BufferBuilder.from(inputBuffer);
		builder.attribute(MediaStream.class, inputStream);
		// keep the original buffer so it is returned on the next call
		Preconditions.checkState(bufferedOutput.compareAndSet(null, inputBuffer), "buffer already set");

		return builder.build();
	}
}
