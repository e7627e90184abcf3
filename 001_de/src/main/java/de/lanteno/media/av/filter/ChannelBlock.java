/*
 * Collects one output audio buffer for a single pts. Each output channel has a ByteBuffer slot,
 * and the retained input buffers whose planes fill those slots are kept in pending. The block is
 * ready when no slot is null. nextBuffer then wraps the slots, pts, duration and stream metadata
 * into a MediaBuffer.
 */
package de.lanteno.media.av.filter;

import de.lanteno.media.av.BufferReleaser;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.ChunkIndex;
import de.lanteno.media.av.streams.Sample;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.time.TimeValue;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

class ChannelBlock implements PendingOutput {

	protected final AudioStream stream;
	final ByteBuffer[] channelBuffers;
	/**
	 * Holds the pts shared by every input buffer placed in this block, not a time base.
	 */
	final TimeValue timebase;
	private final TimeValue duration;
	public final List<MediaBuffer> pending = new LinkedList<MediaBuffer>();
	private final ChunkIndex metadata;
	private final Sample extra;

	ChannelBlock(AudioStream stream, TimeValue timebase, int channelCount, TimeValue duration, ChunkIndex metadata, Sample extra) {
		this.stream = stream;
		this.timebase = timebase;
		this.duration = duration;
		this.metadata = metadata;
		this.extra = extra;
		channelBuffers = new ByteBuffer[channelCount];
	}

	@Override
	public boolean isReady() {
		for (ByteBuffer channelBuffer : channelBuffers) {
			if (channelBuffer == null) {
				return false;
			}
		}
		return true;
	}

	@Override
	public MediaBuffer nextBuffer() {
		// The output uses the input planes directly, so those inputs must stay retained while it
		// is in use.
		MediaBufferBuilder builder = new MediaBufferBuilder().setBuffers(channelBuffers);
		builder.setPts(timebase);
		builder.setDuration(this.duration);
		builder.setMediaType(MediaType.AUDIO);
		builder.setMetadata(Stream2.class, stream);
		if (this.metadata != null) {
			builder.setMetadata(ChunkIndex.class, this.metadata);
		}
		if (this.extra != null) {
			builder.setMetadata(Sample.class, this.extra);
		}
		// The callback given to setFlags releases every buffer in pending, which are the inputs
		// whose planes the output shares.
		builder.setFlags(() -> BufferReleaser.releaseAll(pending));
		return builder.create();
	}

}
