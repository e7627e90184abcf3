/*
 * Reads every sample of an audio buffer as a double and groups the frames into FrameData chunks of
 * coalesceSize frames each. Float values are read as they are, and 16- and 32-bit integers are
 * divided by their maximum. Each filled chunk is passed to the optional FrameVisitor. The input
 * buffer comes back with its positions rewound. configure must run before process. Chunks build up
 * until trimBefore or reset removes them.
 */
package de.lanteno.media.av.filter;

import com.google.common.base.Preconditions;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.time.TimeRange;
import de.lanteno.media.av.time.TimeValue;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SampleCoalescer extends BaseFilter {

	private Attribute2<Integer> coalesceSize;
	private Attribute2<FrameVisitor> callback;

	private List<FrameData> chunks;

	private int channelCount;

	private AudioStream stream;

	public SampleCoalescer() {
		// The attribute keeps the name "coallesce" and defaults to one frame per chunk.
		this.coalesceSize = AttributeFactory.create("coallesce", 1, false, Integer.class, this);
		this.callback = AttributeFactory.create("callback", null, false, FrameVisitor.class, this);
	}

	public Attribute2<Integer> getCoalesceSize() {
		return coalesceSize;
	}

	@Override
	public StageResult configure(Stream2 stream1) {
		Preconditions.checkArgument(MediaType.AUDIO == stream1.getMediaType(),
				"unsupported Media Type <%s>. Only audio supported", stream1.getMediaType());
		stream = (AudioStream) stream1;
		channelCount = stream.getChannelLayout().getChannelCount();
		chunks = new LinkedList<FrameData>();
		return StageResult.of(FrameFilter.Action.APPLY);
	}

	@Override
	public MediaBuffer process(MediaBuffer in) {
		// Buffers are accepted only from the exact stream instance given to configure.
		if (stream != in.getMetadata(Stream2.class)) {
			throw new IllegalArgumentException(String.format("Illegal stream <expected %s, got %s", stream, in
					.getMetadata(Stream2.class)));
		}
		in.retain();

		// interleaved input: every channel reads from the single shared buffer
		SampleFormat sampleFormat1 = stream.getSampleFormat();
		// The channel slots all point to the same buffer object. Reading channel 0 and then
		// channel 1 therefore advances through L and then R of each interleaved frame.
		ByteBuffer[] buffers = in.getBuffers();
		if (!sampleFormat1.isPlanar()) {
			buffers = new ByteBuffer[channelCount];
			for (int i = 0; i < buffers.length; i++) {
				buffers[i] = in.getBuffer(0);
			}
		}

		final int frameCount = AudioFrames.framesIn(in);
		for (int sample = 0; sample < frameCount; sample++) {

			// The first chunk starts at this buffer's pts and spans coalesceSize ticks of the
			// stream's time base.
			if (chunks.size() == 0) {
				FrameData first = new FrameData(
						TimeRange.of(in.getPts(), TimeValue.of(getCoalesceSize().getValue(), stream.getTimeBase())),
						channelCount, getCoalesceSize().getValue());
				chunks.add(first);
			}

			FrameData chunk = chunks.get(chunks.size() - 1);
			for (int ch = 0; ch < channelCount; ch++) {

				double value;

				switch (sampleFormat1) {
					case FLOAT:
					case FLOAT_P:
						value = buffers[ch].getFloat();
						break;
					case SIGNED_16_BIT:
					case SIGNED_16_BIT_P:
						// 16 bit signed
						double max = Short.MAX_VALUE;
						// Dividing by Short.MAX_VALUE maps 32767 to 1.0 and -32768 to about
						// -1.00003.
						value = (buffers[ch].getShort() / max);
						break;
					case SIGNED_32_BIT:
					case SIGNED_32_BIT_P:
						max = Integer.MAX_VALUE;
						value = (buffers[ch].getInt() / max);
						break;
					default:
						throw new IllegalArgumentException("unsupported sample format " + sampleFormat1);
				}

				chunk.addSample(ch, value);
			}

			// Once a chunk is filled, the visitor sees it, and a new chunk is opened at the
			// buffer's pts plus the current frame index.
			if (chunk.isFilled()) {
				FrameVisitor callback = getCallback().getValue();
				if (callback != null) {
					callback.visit(this, chunk);
				}
				chunks.add(new FrameData(TimeRange.of(in.getPts().plus(sample),
						TimeValue.of(getCoalesceSize().getValue(), stream.getTimeBase())), channelCount,
						getCoalesceSize().getValue()));
			}
		}
		// The relative gets above moved each position to the end. Rewinding lets later stages read
		// the samples again from the start.
		for (ByteBuffer buffer : in.getBuffers()) {
			buffer.rewind();
		}
		return in;
	}

	@Override
	public void reset() {
		this.chunks.clear();
	}

	/**
	 * Drops filled chunks from the front while their end lies before pts. It stops at the first
	 * unfilled chunk or the first one ending at or after pts.
	 */
	public void trimBefore(TimeValue pts) {
		FrameData currentChunk = this.chunks.isEmpty() ? null : this.chunks.get(0);
		while (currentChunk != null && currentChunk.isFilled() && currentChunk.getFormat().getEnd().isLessThan(pts)) {
			this.chunks.remove(0);
			currentChunk = this.chunks.isEmpty() ? null : this.chunks.get(0);
		}
	}

	/**
	 * Slides a window of size filled chunks over the front of the list, merging each full window
	 * and then moving ahead by advance. With 5 filled chunks, size 3 and advance 1, it merges 0-2,
	 * 1-3 and 2-4. Advance must lie between 1 and size, since pop on an empty list throws. The
	 * chunks themselves stay in the list.
	 */
	public List<FrameData> takeChunks(int advance, int size) {

		List<FrameData> result = new ArrayList<FrameData>();

		LinkedList<FrameData> pending = new LinkedList<FrameData>();

		for (int i = -1; ++i < this.chunks.size();) {

			FrameData currentChunk = this.chunks.get(i);

			if (currentChunk == null || !currentChunk.isFilled()) {
				break;
			}

			pending.offer(currentChunk);

			if (pending.size() == size) {

				int n = advance;

				result.add(FrameData.merge(pending));

				while (n-- > 0) {
					pending.pop();
				}

			}
		}

		return result;
	}

	public Attribute2<FrameVisitor> getCallback() {
		return callback;
	}

	/**
	 * Returns a copy, so callers cannot change the internal list.
	 */
	public List<FrameData> getChunks() {
		return new ArrayList<FrameData>(this.chunks);
	}

}
