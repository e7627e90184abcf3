/*
 * Pipeline filter that serves the builder's timestamp list one entry at a time. For each entry it
 * flushes the pipeline, seeks the container and returns the first decoded frame that follows. When
 * the list is exhausted it emits EOS. currentTimestamp and seekPending carry the pending request
 * across calls, so an upstream EOS received mid-request does not trigger a second seek.
 */
package de.lanteno.media.components;

import de.lanteno.media.av.Buffer;
import de.lanteno.media.av.pipeline.AVContainerSource;
import de.lanteno.media.av.pipeline.FilterElement;
import de.lanteno.media.av.pipeline.FlushEvent;
import de.lanteno.media.av.pipeline.OutputPort;
import de.lanteno.media.av.pipeline.PropagationOrder;
import de.lanteno.media.av.pipeline.buffer.BufferType;
import de.lanteno.media.av.stream.FrameInfo;
import de.lanteno.media.av.stream.VideoStream;
import de.lanteno.media.av.time.MediaValue;
import de.lanteno.media.av.time.TimeBase;

import java.util.Iterator;

class FrameExtractorTimestampSelector extends FilterElement {

	Iterator<MediaValue> timestamps;
	MediaValue currentTimestamp;
	boolean seekPending;
	VideoStream videoStream;
	final FrameExtractorBuilder builder;
	final TimeBase timeBase;
	final VideoStream inputStream;
	final AVContainerSource seeker;
	final FrameExtractor owner;

	FrameExtractorTimestampSelector(
			FrameExtractor owner,
			FrameExtractorBuilder builder,
			TimeBase timeBase,
			VideoStream inputStream,
			AVContainerSource seeker
	) {
		this.builder = builder;
		this.timeBase = timeBase;
		this.inputStream = inputStream;
		this.seeker = seeker;
		this.owner = owner;
		// The iterator is taken once here, so each timestamp is consumed exactly once over the
		// element's lifetime.
		this.timestamps = this.builder.timestamps.iterator();
		this.currentTimestamp = null;
	}

	@Override
	protected void setUp() {
		OutputPort stage = outputPort();
		videoStream = (VideoStream) inputStreams().get(0);
		stage.addStream(videoStream);
	}

	@Override
	protected Buffer produceBuffer() {
		// Null means the previous timestamp was served and the next one should be taken from the
		// list.
		if (currentTimestamp == null) {
			if (!timestamps.hasNext()) {
				owner.log.debug("no more timestamps, signaling EOS");
				return BufferType.createEos(videoStream);
			} else {
				currentTimestamp = timestamps.next();
				owner.log.debug("taking next timestamp from list {}", currentTimestamp);
			}
		}

		// Same conversion as the in-point seek: rescale into the stream time base, then add the
		// video stream start time.
		MediaValue target = currentTimestamp.rescale(timeBase).plus(inputStream.getStartTime());
		// Flushes the pipeline from first to last stage before seeking, and only once per
		// timestamp. A call that returned upstream EOS leaves seekPending set, so the retry does
		// not seek again.
		if (!seekPending) {
			owner.log.debug("next timestamp is {}, seeking video stream to {}", currentTimestamp, target + " (" + target.toSeconds() + ")");
			pipeline().sendEvent(FlushEvent.create(), PropagationOrder.FIRST_TO_LAST);
			seeker.seek(target);
			seekPending = true;
		}
		Buffer buffer = upstream().nextBuffer();
		BufferType bufferType = buffer.getAttribute(BufferType.class);
		owner.log.debug("got next buffer {}", buffer);
		if (bufferType == BufferType.EOS) {
			owner.log.debug("passing back eom buffer {} from {}", buffer, upstream());
			return buffer;
		} else {
			owner.log.debug("got next frame {}", buffer.getAttribute(FrameInfo.class));
		}
		// The first frame after the seek is returned whether or not its pts equals the target. A
		// mismatch is only logged.
		if (buffer.getPts().equals(target)) {
			owner.log.debug("match for pts {}, container timestamp {}", target, currentTimestamp);
		} else {
			owner.log.debug("inaccurate frame timestamp match. requested " + target + ", actual " + buffer.getPts() + ", difference " + buffer.getPts().minus(target));
		}
		// Clearing both fields makes the next call take a new timestamp and perform a fresh seek.
		currentTimestamp = null;
		seekPending = false;
		return buffer;
	}

	@Override
	public String toString() {
		return "FrameExtractor timestamp selector";
	}
}
