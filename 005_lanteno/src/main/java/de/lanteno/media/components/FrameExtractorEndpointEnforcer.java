/*
 * Pipeline filter that ends the stream once a frame lies past the owner's out point. Time is
 * measured as the frame's presentation time minus the container start time. Frames at or before
 * the out point pass unchanged, and upstream EOS is answered with a fresh EOS for the same stream.
 */
package de.lanteno.media.components;

import de.lanteno.media.av.Buffer;
import de.lanteno.media.av.pipeline.FilterElement;
import de.lanteno.media.av.pipeline.OutputPort;
import de.lanteno.media.av.pipeline.buffer.BufferType;
import de.lanteno.media.av.stream.ContainerInfo;
import de.lanteno.media.av.stream.VideoStream;

class FrameExtractorEndpointEnforcer extends FilterElement {

	VideoStream videoStream;
	final ContainerInfo source;
	final FrameExtractor owner;

	FrameExtractorEndpointEnforcer(FrameExtractor owner, ContainerInfo container) {
		this.source = container;
		this.owner = owner;
	}

	@Override
	protected void setUp() {
		OutputPort stage = outputPort();
		// The first input stream is passed straight through as this element's output stream.
		videoStream = (VideoStream) inputStreams().get(0);
		stage.addStream(videoStream);
	}

	@Override
	protected Buffer produceBuffer() {
		Buffer buffer = upstream().nextBuffer();
		BufferType bufferType = buffer.getAttribute(BufferType.class);
		if (bufferType == BufferType.EOS) {
			return BufferType.createEos(videoStream);
		}

		// For example, a container start of 1.0 s, an out point of 5 s and a frame pts of 6.04 s
		// give 5.04 > 5, so the frame is released and EOS is returned.
		if (buffer.getPts().minus(source.getStartTime()).isGreaterThan(owner.outPoint)) {
			owner.log.debug("Buffer past outpoint, signaling EOS. Buffer {}, outPoint {}", buffer, owner.outPoint);
			buffer.release();
			return BufferType.createEos(videoStream);
		} else {
			return buffer;
		}
	}

	@Override
	public String toString() {
		return "FrameExtractor endpoint enforcer";
	}
}
