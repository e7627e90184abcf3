/*
 * Marks a MediaBuffer as a control signal rather than media by attaching a FlowControl value as
 * metadata, and recognises such buffers again. The factory methods build payload-free buffers
 * tagged EOS, SKIP or CANCEL, with the tag set to PROPAGATE. The is-checks treat any buffer that
 * carries byte buffers as data, whatever its tag.
 */
package de.lanteno.media.av.pipeline.flow;

import de.lanteno.media.av.MetadataMode;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.time.RationalTime;

public enum FlowControl {
	DATA, EOS, CANCEL, SKIP;

	/**
	 * Only the FlowControl tag gets PROPAGATE mode; the ended track is attached without a mode
	 * argument.
	 */
	public static MediaBuffer createEos(Track stream) {
		com.google.common.base.Preconditions.checkNotNull(stream, "stream must not be null.");
		return new MediaBufferBuilder().setMetadata(FlowControl.class, EOS, MetadataMode.PROPAGATE)
				.setMetadata(Track.class, stream).build();
	}

	/**
	 * Only skipTarget is checked, so streamTime may be null; it is stored with PROPAGATE mode
	 * alongside the SKIP tag.
	 */
	public static MediaBuffer createSkip(RationalTime streamTime, Track skipTarget) {
		com.google.common.base.Preconditions.checkNotNull(skipTarget, "skipTarget must not be null.");
		com.google.common.base.Preconditions.checkNotNull(skipTarget, "Skip flow-control buffer must contain stream metadata.");
		return new MediaBufferBuilder().setMetadata(FlowControl.class, SKIP, MetadataMode.PROPAGATE)
				.setMetadata(RationalTime.class, streamTime, MetadataMode.PROPAGATE)
				.setMetadata(Track.class, skipTarget).build();
	}
	
	/**
	 * Starts from what fromPropagated takes over from the source buffer, then sets the Track
	 * metadata to the new skip target on top.
	 */
	public static MediaBuffer withSkipTarget(MediaBuffer sourceBuffer, Track skipTarget) {
		com.google.common.base.Preconditions.checkArgument(sourceBuffer.findMetadata(FlowControl.class) == SKIP, "Source buffer must have skip flow-control");
		com.google.common.base.Preconditions.checkNotNull(skipTarget, "skipTarget must not be null.");
		com.google.common.base.Preconditions.checkNotNull(skipTarget, "Skip flow-control buffer must contain stream metadata.");
		MediaBufferBuilder builder = MediaBufferBuilder.fromPropagated(sourceBuffer);
		builder.setMetadata(Track.class, skipTarget);
		return builder.build();
	}

	public static MediaBuffer createCancel() {
		return new MediaBufferBuilder().setMetadata(FlowControl.class, CANCEL, MetadataMode.PROPAGATE).build();
	}

	public static boolean isEos(MediaBuffer b) {
		if (b == null)
			return false;

		// A buffer holding any byte buffers counts as media, so it is never reported as end of
		// stream even when it carries an EOS tag.
		if (b.getBuffers().length > 0)
			return false;
		
		return b.getMetadata(FlowControl.class) == EOS;
	}

	public static boolean isCancel(MediaBuffer b) {
		if (b == null)
			return false;

		if (b.getBuffers().length > 0)
			return false;
		
		return b.getMetadata(FlowControl.class) == CANCEL;
	}

	public static boolean isSkip(MediaBuffer b) {
		if (b == null)
			return false;

		if (b.getBuffers().length > 0)
			return false;
		
		return b.getMetadata(FlowControl.class) == SKIP;
	}
	
	/**
	 * True when at least one byte buffer is attached; null counts as none.
	 */
	public static boolean hasSideData(MediaBuffer b) {
		if (b == null)
			return false;
		
		return b.getBuffers().length > 0;
	}

}
