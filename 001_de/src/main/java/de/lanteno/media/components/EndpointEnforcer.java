package de.lanteno.media.components;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.streams.MediaContainer;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.av.pipeline.AVElement;
import de.lanteno.media.av.pipeline.StreamGraph;
import de.lanteno.media.av.pipeline.flowcontrol.FlowControl;

class EndpointEnforcer extends AVElement {

	VideoStream stream;

	final MediaContainer sourceStream;

	final VideoFramePipeline owner;

	EndpointEnforcer(VideoFramePipeline owner, MediaContainer sourceStream) {
		super();
		this.owner = owner;
		this.sourceStream = sourceStream;
	}

	@Override
	protected void linkSelectors() {
		StreamGraph view = getStreamView();
		stream = (VideoStream) filteredStreams().get(0);
		view.passThrough(stream);
	}

	@Override
	protected MediaBuffer produce() {
		final MediaBuffer nextBuffer = findUpstream().getBuffer();
		FlowControl flow = nextBuffer.getMetadata(FlowControl.class);
		// An upstream EOS is replaced by a fresh EOS for this element's stream.
		if (flow == FlowControl.EOS) {
			return FlowControl.eos(stream);
		}
		// The pts relative to the container's getStartTime value is compared with the out
		// point, and a frame exactly at the out point is kept. Example: a pts of 12 s minus 2 s
		// gives 10 s, which is kept for an out point of 10 s.
		TimeValue buffer = nextBuffer.getPts().minus(sourceStream.getStartTime());
		if (buffer.isGreaterThan(owner.outPoint)) {
			owner.log.debug("Buffer past outpoint, signaling EOS. Buffer {}, outPoint {}", nextBuffer, owner.outPoint);
			// The dropped buffer is released here because it is not passed downstream.
			nextBuffer.release();
			return FlowControl.eos(stream);
		}
		return nextBuffer;
	}

	@Override
	public String toString() {
		return "FrameExtractor endpoint enforcer";
	}
}
