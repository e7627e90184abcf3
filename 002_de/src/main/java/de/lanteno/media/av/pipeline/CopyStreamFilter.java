/*
 * Duplicates one selected track into a new output track. onStart registers the copy in the stream
 * graph. produceBuffer emits each buffer of a matching track twice, first retagged with the copy's
 * track and then unchanged, and passes other buffers through.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.codec.MediaBufferBuilder;
import de.lanteno.media.av.g.builder.BuilderFactory2;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.attribute.Attribute2;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.atomic.AtomicReference;

public class CopyStreamFilter extends AbstractAVElement {

	private MediaTrack inStream;

	/**
	 * Holds the original of the last copied buffer, so the next produceBuffer call returns it
	 * before pulling upstream again.
	 */
	private AtomicReference<MediaBuffer> bufferedOutput = new AtomicReference<>();
	private Attribute2<URI> outputStreamUri = AttributeFactory.create("outputStreamURI", null, false, URI.class, this);

	public Attribute2<URI> getOutputStreamUri() {
		return outputStreamUri;
	}

	@Override protected void onStart() {
		ImmutableList<MediaTrack> selected = selectedElements();
		// inStream holds one copy track, so exactly one selection is required; zero or several
		// selections fail here.
		Preconditions.checkState(selected.size() == 1, "only a single input stream supported " + selected.size());
		StreamGraph streams = getElementStreams();
		for (MediaTrack i : selected) {
			inStream = BuilderFactory2.forTrack(i).setUri(uriFor(i)).build();
			streams.copyStream(i, inStream);
		}
	}

	@Override protected MediaBuffer produceBuffer() {
		MediaBuffer buffered = bufferedOutput.get();
		if (buffered != null) {
			return bufferedOutput.getAndSet(null);
		}
		MediaBuffer b = findUpstream().nextBuffer();
		MediaTrack s = b.get(MediaTrack.class);
		if (!getPredicate().get().apply(s)) {
			return b;
		}
		MediaBufferBuilder builder = MediaBufferBuilder.of(b);
		builder.setMetadata(MediaTrack.class, inStream);
		// The slot was emptied by the check at the top, so setting it can only fail if another
		// caller filled it in between.
		Preconditions.checkState(bufferedOutput.compareAndSet(null, b), "buffer already set");
		return builder.build();
	}

	public URI uriFor(MediaTrack stream) {
		try {
			URI g = outputStreamUri.getValue();
			if (g != null) {
				return g;
			}
			// Used only without a configured URI. For example, track index 3 yields
			// de.lanteno.pipeline:copyStream=3.
			return new URI("de.lanteno.pipeline", "copyStream="+stream.getIndex(), null);
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}
}
