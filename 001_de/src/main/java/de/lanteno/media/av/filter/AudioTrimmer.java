package de.lanteno.media.av.filter;

import com.google.common.base.Preconditions;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MetadataMode;
import de.lanteno.media.av.StreamCodec;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.ChunkIndex;
import de.lanteno.media.av.streams.Sample;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.container.impl.AudioFrameBuilder;
import de.lanteno.media.av.container.impl.AudioStreamBuilder;
import de.lanteno.media.av.container.impl.PacketBuilder;
import de.lanteno.media.av.time.TimeBase;
import de.lanteno.media.av.time.TimeValue;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cuts an audio stream down to the window from startTime to endTime. Packets that cross a bound
 * are narrowed to a view of their data, and packets fully outside the window are dropped.
 */
public class AudioTrimmer extends BaseFilter {

	/**
	 * The defaults are negative and positive infinity, so a bound left unset trims nothing on that
	 * side.
	 */
	private final Attribute2<TimeValue> startTime;
	private final Attribute2<TimeValue> endTime;
	private AudioStream stream;
	private AudioStream outputInfo;
	private Logger logger = LoggerFactory.getLogger(getClass());

	public AudioTrimmer() {
		startTime = AttributeFactory.create("startTime", TimeValue.NEGATIVE_INFINITY, false, TimeValue.class, this);
		endTime = AttributeFactory.create("endTime", TimeValue.POSITIVE_INFINITY, false, TimeValue.class, this);
	}

	@Override
	public StageResult configure(Stream2 inStream) {
		Preconditions.checkNotNull(startTime.getValue(), "startTime is null");
		Preconditions.checkNotNull(endTime.getValue(), "endTime is null");
		logger.debug("Discarding audio from {} - {}", startTime.getValue(), endTime.getValue());
		this.stream = (AudioStream) inStream;
		// Without a PCM codec the stream passes unchanged with IGNORE, and outputInfo stays
		// null.
		if (stream.getStreamCodec() == null || !stream.getStreamCodec().isPcm())
			return StageResult.of(FrameFilter.Action.IGNORE);
		// start with an exact copy of the stream
		AudioStreamBuilder builder = new AudioStreamBuilder().fromAudioStream(stream);

		TimeValue newStart = stream.getDuration();
		// move the start forward to the requested start time if needed
		if (newStart.isLessThan(startTime.getValue())) {
			newStart = startTime.getValue().convertTo(stream.getTimeBase());
			builder.setStartTime(newStart);
		}

		// If the start is unknown, the output keeps the input duration, and the end bound is
		// applied only per packet in filter.
		if (stream.getStartTime() != null) {
			// stream has to have a start
			TimeValue streamStart = stream.getStartTime().convertTo(stream.getTimeBase());
			// calculate streamDuration by adding start to duration
			TimeValue newEnd = stream.getDuration().plus(streamStart);
			// strip elements of the stream that are not needed for the filtered result
			if (endTime.getValue().isLessThan(newEnd))
				newEnd = endTime.getValue();

			// A window that ends at or before its start gives an empty stream instead of a
			// negative duration.
			if (newEnd.isGreaterThan(newStart)) {
				// we have stuff left in the stream
				builder.setDuration(newEnd.minus(newStart).convertTo(stream.getTimeBase()));
			} else {
				// start and end overlap, no stuff left in the stream
				builder.setDuration(TimeValue.ZERO);
			}
		}

		outputInfo = builder.buildAudioStream();
		return StageResult.of(outputInfo, FrameFilter.Action.APPLY, FrameFilter.Delivery.DELAY);
	}


	@Override
	public MediaBuffer process(MediaBuffer q) {
		if (outputInfo == null)
			return q.retain(); // no changes
		
		if(q == null) return null;

		// Packet times and both bounds are compared in the same sample-rate ticks.
		TimeValue start = q.getPts().convertTo(stream.getSampleRate());
		TimeValue end = start;
		TimeValue dur = q.getDuration();
		if (dur != null)
			end = end.plus(dur);

		TimeValue filterStart = this.startTime.getValue().convertTo(stream.getSampleRate());
		TimeValue filterEnd = this.endTime.getValue().convertTo(stream.getSampleRate());

		// The end bound is exclusive, so a packet starting exactly at filterEnd is dropped.
		if (end.isLessThan(filterStart) || !start.isLessThan(filterEnd)) {
			logger.trace("Dropping packet out of range with pts {}, duration {}", start, dur);
			// completely outside, skip
			return null;
		}

		if (start.isLessThan(filterStart) || end.isGreaterThan(filterEnd)) {
			TimeValue packetStart = start;
			TimeValue packetDuration = dur;
			// Example: a packet at 1000 ticks lasting 1024 with filterStart 1500 becomes pts 1500
			// with duration 524.
			if (start.isLessThan(filterStart) && end.isGreaterThan(filterStart)) {
				// cut front
				packetStart = filterStart;
				packetDuration = end.minus(packetStart);
			}
			// This measures from packetStart, so a packet cut at both ends stays right: with
			// filterEnd 1800 the example above keeps 300 ticks.
			if (start.isLessThan(filterEnd) && !end.isLessThan(filterEnd)) {
				// cut back
				packetDuration = filterEnd.minus(packetStart);
			}
			logger.trace("Emitting trimmed packet with pts {}, duration {}", packetStart, packetDuration);
			return trimPacket(q, packetStart, packetDuration);
		} else {
			logger.trace("Emitting full packet with pts {}, duration {}", start, dur);
			// Timing is kept; the stream metadata is replaced, and the sample and chunk index are
			// copied across.
			MediaBufferBuilder builder = MediaBufferBuilder.from(q, MetadataMode.PROPAGATE);
			builder.setPts(q.getPts());
			builder.setDuration(q.getDuration());
			builder.setMetadata(Stream2.class, outputInfo);
			ChunkIndex chunk = q.findMetadata(ChunkIndex.class);
			if (chunk != null)
				builder.setMetadata(ChunkIndex.class, chunk);
			Sample sample = q.findMetadata(Sample.class);
			if (sample != null)
				builder.setMetadata(Sample.class, sample);
			// The protocol releases the input, so the output takes its own reference.
			return builder.create();
		}
	}

	public Attribute2<TimeValue> getStartTime() {
		return this.startTime;
	}

	public Attribute2<TimeValue> getEndTime() {
		return this.endTime;
	}

	// also adjusts the Sample and ChunkIndex metadata
	MediaBuffer trimPacket(MediaBuffer q, TimeValue pts, TimeValue duration) {
		// pts and duration give the kept window inside q; the leading bytes to skip follow from
		// how far pts lies past q's own pts.
		AudioStream audio = (AudioStream) q.getMetadata(Stream2.class);

		// One tick per sample, so the tick counts below are sample counts.
		TimeBase tb = TimeBase.of(1L, stream.getSampleRate());

		TimeValue ptsRel = pts.convertTo(tb);
		TimeValue durationRel = duration.convertTo(tb);

		// packet start in sample ticks
		TimeValue frameStart = q.getPts().convertTo(audio.getSampleRate());

		long skip = 0;

		// delta is the number of leading samples to drop; zero or less means no front cut.
		TimeValue delta = ptsRel.minus(frameStart).convertTo(tb);
		if (delta.isGreaterThan(TimeValue.ZERO)) {
			if(stream.getStreamCodec() != StreamCodec.PCM_S24_LE && stream.getStreamCodec() != StreamCodec.PCM_S24_BE)
				skip = AudioFrames.bytesFor((int)delta.ticks, stream);
			else
				skip = (int)(delta.ticks) * 3 * (stream.getSampleFormat().isPlanar() ? 1 : stream.getChannelLayout().getChannelCount());
		}
		
		MediaBufferBuilder builder = MediaBufferBuilder.fromPropagated(q);
		builder.setMetadata(Stream2.class, outputInfo);
		
		// Timing is computed in sample ticks and converted to the output time base only when
		// written.
		TimeValue actualPts = ptsRel.convertTo(outputInfo.getTimeBase());
		builder.setPts(actualPts);
		
		TimeValue actualDuration = durationRel.convertTo(outputInfo.getTimeBase());
		builder.setDuration(actualDuration);

		Sample sample = q.findMetadata(Sample.class);
		if (sample != null) {
			// set new pts and duration
			PacketBuilder packetBuilder = new PacketBuilder();
			packetBuilder.from(sample);
			packetBuilder.setPts(actualPts);
			packetBuilder.setDuration(actualDuration);
			builder.setMetadata(Sample.class, packetBuilder.build());
		}

		ChunkIndex chunk = q.findMetadata(ChunkIndex.class);
		if (chunk != null) {
			AudioFrameBuilder frameBuilder = new AudioFrameBuilder();
			frameBuilder.from(chunk);
			// The chunk index frame counts the kept samples, not the original packet length.
			frameBuilder.setNumSamples(durationRel.ticks);
			builder.setMetadata(ChunkIndex.class, frameBuilder.build());
		}
		
		// the trimmed buffers only contain a view of the actual data that should be written
		// to the output file, thus we have to indicate the parent that it must not free the buffers
		// until our buffer can be released.
		final MediaBuffer parent = q;
		parent.retain();
		// The reference taken just above is given back by this cleaner once the trimmed buffer is
		// released.
		builder.setFlags(() -> parent.release());

		ByteBuffer[] buffers = q.getBuffers();
		ByteBuffer[] trimmed = new ByteBuffer[buffers.length];
		// The same skip and limit apply to every buffer, which is one per plane for planar
		// formats.
		for (int i = 0; i < buffers.length; i++) {
			ByteBuffer src = buffers[i];
			// This moves the position of q's own buffer; slice() then shares its memory from skip
			// onward without copying.
			src.position((int) skip);
			trimmed[i] = src.slice();
			int limit = 0;
			// Packed 24-bit PCM holds every channel in each tick: 524 stereo samples need 524 × 3
			// × 2 = 3144 bytes. Planar buffers hold one channel each.
			if(stream.getStreamCodec() != StreamCodec.PCM_S24_LE && stream.getStreamCodec() != StreamCodec.PCM_S24_BE)
				limit = (int) AudioFrames.bytesFor(durationRel.ticks, stream);
			else
				limit = (int)durationRel.ticks * 3 * (stream.getSampleFormat().isPlanar() ? 1 : stream.getChannelLayout().getChannelCount());
			trimmed[i].limit(limit);
		}
		builder.setBuffers(trimmed);

		return builder.create();
	}

}
