/*
 * Serves a single buffer as a one-stream source. The constructor copies the input buffer and
 * replaces its stream with a video stream rebuilt from it using the buffer's duration; produce
 * returns that buffer once, then end-of-stream every time after.
 */
package de.lanteno.media.av.pipeline.multi;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MetadataMode;
import de.lanteno.media.av.pipeline.AVElement;
import de.lanteno.media.av.pipeline.PipelineStreams;
import de.lanteno.media.av.pipeline.Source;
import de.lanteno.media.av.pipeline.StreamGraph;
import de.lanteno.media.av.pipeline.flowcontrol.FlowControl;
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.container.impl.VideoStreamBuilder;

/**
 * Encapsulates a singular, reselected Stream2's buffer.
 */
public class SelectedStreamPipeline extends AVElement implements PipelineStreams, Source {

	private final MediaBuffer buffer;
	private boolean started = false;

	public SelectedStreamPipeline(MediaBuffer input) {
		super();
		// The input must carry at least one buffer.
		Preconditions.checkArgument(input.getBuffers().length > 0);
		// The buffer's stream must be a VideoStream, or the cast throws.
		VideoStream inStream = (VideoStream)input.getMetadata(Stream2.class);
		VideoStreamBuilder sBob = (VideoStreamBuilder) new VideoStreamBuilder().fromVideoStream(inStream).setDuration(input.getDuration());
		MediaBufferBuilder bob = MediaBufferBuilder.from(input, MetadataMode.PROPAGATE);
		bob.setMetadata(Stream2.class, sBob.buildVideoStream());
		FrameParameters params = input.getMetadata(FrameParameters.class);
		if (params != null) {
			bob.setMetadata(FrameParameters.class, params);
		}
		this.buffer = bob.create();
	}

	@Override
	public void linkSelectors() {
		checkNotDisposed();
		StreamGraph streams = getStreamView();
		VideoStream sel = getSelectedStream();
		if (getFilters().getValue().apply(sel)) {
			streams.addStream(sel);
		}
		// Fails with IllegalStateException when the filters rejected the only stream.
		Preconditions.checkState(!streams.getOutStreams().isEmpty(), "Pipeline failed! No stream selected.");
	}

	public VideoStream getSelectedStream() {
		return (VideoStream) buffer.getMetadata(Stream2.class);
	}

	@Override
	protected MediaBuffer produce() {
		// The first call returns the buffer; every later call returns end-of-stream for the
		// selected stream.
		if (started) {
			return FlowControl.eos(getSelectedStream());
		} else {
			started = true;
			return buffer;
		}
	}
}
