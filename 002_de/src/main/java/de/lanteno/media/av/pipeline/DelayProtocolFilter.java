/*
 * Drives a filter that may hold back output. It pulls upstream buffers until processBuffer yields
 * a data buffer. After the matching stream's end-of-stream, it calls processBuffer with null to
 * drain it, and emits end-of-stream once that returns null.
 */
package de.lanteno.media.av.pipeline;

import com.google.common.base.Preconditions;

import de.lanteno.media.codec.BufferSource;
import de.lanteno.media.codec.MediaBuffer;
import de.lanteno.media.av.info.MediaTrack;
import de.lanteno.media.av.pipeline.flow.FlowControl;

class DelayProtocolFilter extends FilterProtocol {

	private boolean endOfStream;
	private boolean finished;

	@Override
	protected FlowResult nextFlowResult(BufferSource upstream) {
		// Calling again after end-of-stream was emitted is a state error until reset.
		Preconditions.checkState(!finished);

		MediaBuffer buffer = null;
		while (!finished && buffer == null) {
			MediaBuffer inBuffer = null;

			if (!endOfStream) {
				inBuffer = upstream.pullBuffer();

				FlowControl flowControl = inBuffer.get(FlowControl.class);
				if (flowControl == FlowControl.CANCEL) {
					return FlowResult.complete(inBuffer);
				}

				if (flowControl == FlowControl.SKIP) {
					return FlowResult.complete(FlowControl.retargetSkip(inBuffer, getCurrentStream()));
				}

				MediaTrack track = inBuffer.get(MediaTrack.class);
				if (!matchesStream(track)) {
					// Buffers of other streams pass through as incomplete results.
					return FlowResult.incomplete(inBuffer);
				}

				if (flowControl == FlowControl.EOS) {
					endOfStream = true;
					// From here on, a null input asks processBuffer to drain what it still holds.
					inBuffer = null;
				} else if (flowControl != FlowControl.DATA) {
					throw new IllegalArgumentException("Unsupported flow control message: " + flowControl);
				}
			}

			try {
				buffer = processBuffer(inBuffer);
			} finally {
				// Each pulled input is released here, even if processBuffer throws.
				if (inBuffer != null) {
					inBuffer.release();
				}
			}

			Preconditions.checkArgument(buffer == null || FlowControl.isData(buffer),
					"Delay protocol filter must not return flow-control buffers");

			// Only a null result while draining ends the stream; a null result for a data input
			// just pulls the next buffer.
			if (inBuffer == null && buffer == null) {
				finished = true;
			}
		}

		if (finished) {
			return FlowResult.complete(FlowControl.createEos(getCurrentStream()));
		}

		return FlowResult.complete(buffer);
	}

	@Override
	boolean isFinished() {
		return finished;
	}

	@Override
	public void reset() {
		endOfStream = false;
		finished = false;

		super.reset();
	}
}
