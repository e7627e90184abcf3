/*
 * Rewrites the aspect ratio of a video stream without touching pixel data: configure builds an
 * output stream copied from the input with its pixel aspect ratio replaced by the attribute value.
 * process then stamps that stream and a matching sample aspect ratio onto each frame's metadata.
 * configure has to run before process, since process reads the stream that configure stores.
 */
package de.lanteno.media.av.filter;

import com.google.common.base.Preconditions;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.media.av.AspectRatio;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MetadataMode;
import de.lanteno.media.av.streams.FrameParameters;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.av.container.impl.VideoFrameBuilder;
import de.lanteno.media.av.container.impl.VideoStreamBuilder;

public class AspectRatioFilter extends BaseFilter {

	/**
	 * Default is null; the value is read in configure and again on every process call, so a change
	 * after configure reaches the frames but not the stream.
	 */
	private Attribute2<AspectRatio> aspectRatio = AttributeFactory.create("pixelAspectRatio", null, false, AspectRatio.class, this);
	private VideoStream stream;

	public Attribute2<AspectRatio> getAspectRatio() {
		return aspectRatio;
	}

	@Override
	public StageResult configure(Stream2 inStream) {
		Preconditions.checkState(inStream instanceof VideoStream, getClass().getSimpleName() + " used with non-video stream " + inStream);
		VideoStream videoStream = (VideoStream) inStream;
		VideoStreamBuilder stb = new VideoStreamBuilder();
		stb.fromVideoStream(videoStream);
		stb.setPixelAspectRatio(aspectRatio.getValue());
		this.stream = stb.buildVideoStream();
		// handle everything
		return StageResult.of(this.stream, FrameFilter.Action.APPLY);
	}

	@Override
	public MediaBuffer process(MediaBuffer q) {

		MediaBufferBuilder builder = MediaBufferBuilder.from(q, MetadataMode.PROPAGATE);
		// Replaces the propagated input stream with the reconfigured one, so downstream stages see
		// the new aspect ratio.
		builder.setMetadata(Stream2.class, this.stream);

		// alter frame parameters
		VideoFrameBuilder fb = new VideoFrameBuilder();
		fb.setFrame(q.getMetadata(FrameParameters.class));
		fb.setSampleAspectRatio(this.aspectRatio.getValue());
		FrameParameters ofp = fb.build();
		builder.setMetadata(FrameParameters.class, ofp);

		// The protocol releases the input, so the output takes its own reference.
		return builder.create();
	}

}
