/*
 * Converts planar PCM audio to packed form. configure decides per stream whether conversion
 * applies; if it does, it builds a PlanarToPackedMerger sized to the codec's bytes per sample and
 * an output stream whose sample format is the packed counterpart. process interleaves each
 * buffer's channel planes through that merger. Streams that are already packed are marked IGNORE
 * and pass through with an extra reference.
 */
package de.lanteno.media.av.filter;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.StreamCodec;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.container.impl.AudioStreamBuilder;
import de.lanteno.memory.Allocator;

import java.nio.ByteBuffer;

public class PlanarToPackedFilter extends BaseFilter {

	/**
	 * Default is Allocator.instance. The value at configure is handed to the merger, and the
	 * release callback reads it again when the output is released.
	 */
	private final Attribute2<Allocator> allocator = AttributeFactory.create("allocator", Allocator.instance, false, Allocator.class, this);
	private AudioStream stream;
	private PlanarToPackedMerger converter;

	public Attribute2<Allocator> getAllocator() {
		return this.allocator;
	}

	@Override
	public StageResult configure(Stream2 inStream) {
		AudioStream audioStream = (AudioStream) inStream;

		if (audioStream.getSampleFormat().isPlanar()) {
			this.converter = createConverter(audioStream);
			converter.setAllocator(getAllocator().getValue());

			// use info from current stream
			AudioStreamBuilder stb = new AudioStreamBuilder();
			stb.fromAudioStream(audioStream);

			// switch to the packed sample format
			stream = stb.setSampleFormat(SampleFormat.toPacked(audioStream.getSampleFormat())).buildAudioStream();

			return StageResult.of(stream, FrameFilter.Action.APPLY);
		}

		return StageResult.of(FrameFilter.Action.IGNORE);
	}

	/**
	 * Maps bit depth 8, 16, 24 or 32 to 1 to 4 bytes per sample. Any other depth, or a non-PCM
	 * codec, throws IllegalArgumentException, which makes configure fail.
	 */
	private PlanarToPackedMerger createConverter(AudioStream audioStream) {
		StreamCodec codec = audioStream.getStreamCodec();
		if (codec.isPcm()) {
			switch (codec.getBitDepth()) {
			case 8:
				return new PlanarToPackedMerger(1);
			case 16:
				return new PlanarToPackedMerger(2);
			case 24:
				return new PlanarToPackedMerger(3);
			case 32:
				return new PlanarToPackedMerger(4);
			default:
				throw new IllegalArgumentException("Unknown bitsPerSample " + codec.getBitDepth() + " for " + codec);
			}
		}

		throw new IllegalArgumentException("Unsupported codec " + codec);
	}

	@Override
	public MediaBuffer process(MediaBuffer q) {
		// converter is null when configure saw a packed stream, so the buffer passes on unchanged
		// with its own reference.
		if (converter != null) {
			ByteBuffer packed = converter.merge(q.getBuffers());
			MediaBufferBuilder builder = MediaBufferBuilder.fromPropagated(q);
			builder.setPts(q.getPts());
			builder.setDuration(q.getDuration());
			builder.setBuffers(packed);
			builder.setMetadata(Stream2.class, stream);
			// packed counts as copy, thus release the buffer when done
			if (packed != q.getBuffer(0))
				builder.setFlags(() -> getAllocator().getValue().release(packed));

			return builder.build();
		}

		return q.retain();
	}

}
