/*
 * Passes video buffers through until one lies past the extractor's outpoint, then ends the stream.
 * Each call pulls one buffer from upstream. An upstream end-of-stream, or a buffer past the
 * outpoint, is answered with a new end-of-stream buffer for the track chosen in onStart.
 */
package de.lanteno.media.components;

import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.av.info.MediaContainer;
import de.lanteno.media.av.info.VideoTrack;
import de.lanteno.media.av.pipeline.AbstractAVElement;
import de.lanteno.media.av.pipeline.StreamGraph;
import de.lanteno.media.av.pipeline.flow.FlowControl;

/**
 * This element always signals EndOfMedia if past the outpoint.
 */
class EndpointEnforcer extends AbstractAVElement {
    VideoTrack stream;
    final MediaContainer source;
	final FrameExtractor extractor;
    
    EndpointEnforcer(FrameExtractor frameExtractor, MediaContainer source) {
        super();
        extractor = frameExtractor;
        this.source = source;
    }

    @Override
    protected void onStart() {
        StreamGraph elementStreams = this.getElementStreams();
        this.stream = (VideoTrack) this.selectedElements().get(0);
        elementStreams.applyInPlace(this.stream);
    }

    @Override
	protected MediaBuffer produceBuffer() {
		MediaBuffer next = findUpstream().nextBuffer();

		FlowControl fc = next.get(FlowControl.class);
		if (fc == FlowControl.EOS) {
			return FlowControl.createEos(this.stream);
		}

        // The check takes the presentation time minus the container's end time and tests whether
        // that is after outPoint.
        if (next.getPts().minus(source.getEndTime()).isAfter(extractor.outPoint)) {
			extractor.logger.debug("Buffer past outpoint, signaling EOS. Buffer {}, outPoint {}", next, extractor.outPoint);
            // The rejected buffer is released here because it is not handed on.
            next.release();
			return FlowControl.createEos(this.stream);
		}
		return next;
	}

	@Override
	public String toString() {
		return "FrameExtractor endpoint enforcer";
	}
}
