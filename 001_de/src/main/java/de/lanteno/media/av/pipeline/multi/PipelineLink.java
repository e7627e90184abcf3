/*
 * Forms one node of a doubly linked chain of pipelines; every node also points to the chain's
 * first node, so iterating from any node walks the whole chain from its start, and each node
 * records which output streams have already ended for it.
 */
package de.lanteno.media.av.pipeline.multi;

import de.lanteno.media.av.streams.Stream2;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nonnull;

class PipelineLink
		implements Iterable<PipelineLink> {

	PipelineLink first;
	PipelineLink previous;
	PipelineLink next;
	de.lanteno.media.av.pipeline.PipelineNode pipeline;
	/**
	 * Starts true; the routing pipeline seeks a dirty node's pipeline to zero and resets it before
	 * reading from it, and reset sets the flag again.
	 */
	boolean dirty = true;
	Set<Stream2> bufferedStreams = new LinkedHashSet<>();

	PipelineLink(de.lanteno.media.av.pipeline.PipelineNode pipeline) {
		this.pipeline = pipeline;
	}

	boolean hasBuffered() {
		return !bufferedStreams.isEmpty();
	}

	boolean containsStream(Stream2 stream) {
		return bufferedStreams.contains(stream);
	}

	boolean containsAllStreams(Collection<Stream2> cstreams) {
		return bufferedStreams.containsAll(cstreams);
	}

	void bufferStream(Stream2 stream) {
		bufferedStreams.add(stream);
	}

	PipelineLink getNext() {
		return next;
	}

	void reset() {
		this.dirty = true;
		bufferedStreams.clear();
	}

	@Override
	@Nonnull
	public Iterator<PipelineLink> iterator() {
		return new PipelineNodeIterator(this);
	}
}
