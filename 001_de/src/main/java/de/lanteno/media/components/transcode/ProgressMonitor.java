package de.lanteno.media.components.transcode;

import de.lanteno.base.Pair;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.pipeline.AVElement;
import de.lanteno.media.av.pipeline.StreamGraph;
import de.lanteno.media.av.time.TimeValue;

/**
 * Reports changes in progress to the owner's listener. Progress is computed
 * from the PTS values of the buffers passing through rather than from the
 * number of frames.
 */
class ProgressMonitor extends AVElement {

	/**
	 * Only rises, so the listener sees a strictly increasing sequence of values no greater than
	 * 100.
	 */
	private double lastProgress = 0;

	final TimeValue source;
	final Pair<TimeValue, TimeValue> target;
	final PipelineTranscodingCallable owner;

	ProgressMonitor(PipelineTranscodingCallable owner, TimeValue source, Pair<TimeValue, TimeValue> target) {
		super();
		this.owner = owner;
		this.source = source;
		this.target = target;
	}

	@Override
	protected void linkSelectors() {
		StreamGraph graph = getStreamView();
		filteredStreams().forEach(graph::passThrough);
	}

	@Override
	protected MediaBuffer produce() {
		// the upstream buffer is passed through unchanged
		MediaBuffer buffer = findUpstream().getBuffer();
		// Buffers with an indefinite PTS or without Stream2 metadata are passed on without a
		// progress check.
		if (!buffer.getPts().isIndefinite() && buffer.findMetadata(Stream2.class) != null) {

			TimeValue progress = buffer.getPts().minus(source);
			this.owner.log.trace("Checking progress at {}", progress.getSeconds());
			if (progress.isGreaterThan(target.first)) {
                // Example: source 10 s, PTS 40 s and target (5 s, 50 s) give (30 - 5) * 100 / 50 =
                // 50 percent.
                double percent = progress.minus(target.first).getSeconds() * 100D / target.second.getSeconds();
				this.owner.log.trace("Progress computed as {}", percent);
				// Repeated or earlier positions, and values above 100, are not reported.
				if (percent > lastProgress && percent <= 100) {
					lastProgress = percent;
					if(this.owner.pipelineListener != null) {
						this.owner.pipelineListener.report(lastProgress);
					}
				}
			}
		}
		return buffer;
	}

	@Override
	public String toString() {
		return "ProgressMonitor";
	}
}
