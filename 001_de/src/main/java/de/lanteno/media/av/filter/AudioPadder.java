package de.lanteno.media.av.filter;

import com.google.common.base.Preconditions;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.AttributeFactory;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MetadataMode;
import de.lanteno.media.av.SampleFormat;
import de.lanteno.media.av.streams.AudioStream;
import de.lanteno.media.av.streams.ChunkIndex;
import de.lanteno.media.av.streams.Sample;
import de.lanteno.media.av.streams.Stream2;
import de.lanteno.media.av.container.impl.AudioFrameBuilder;
import de.lanteno.media.av.container.impl.AudioStreamBuilder;
import de.lanteno.media.av.container.impl.PacketBuilder;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.memory.Allocator;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds silence before the first packet and after the last so the output reaches startTime and
 * endTime. The defaults, a start of positive infinity and an end of negative infinity, turn off
 * padding on both sides.
 */
public class AudioPadder extends BaseFilter {

	private final Attribute2<TimeValue> startTime;
	private final Attribute2<TimeValue> endTime;
	private final Attribute2<Allocator> allocator;

	private AudioStream inputInfo;
	private AudioStream outputInfo;
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * pendingPadding means front silence is still owed, and the first real packet waits in
	 * pendingFrame while it goes out. endPadPending means back silence is owed after the input
	 * ends. nextPts is the pts the next buffer must carry.
	 */
	private boolean pendingPadding;
	private MediaBuffer pendingFrame;
	private boolean endPadPending;
	private TimeValue nextPts = TimeValue.ZERO;
	private TimeValue endPadding = TimeValue.ZERO;
	private TimeValue startPadding = TimeValue.ZERO;

	public AudioPadder() {
		startTime = AttributeFactory.create("startTime", TimeValue.POSITIVE_INFINITY, false, TimeValue.class, this);
		endTime = AttributeFactory.create("endTime", TimeValue.NEGATIVE_INFINITY, false, TimeValue.class, this);
		allocator = AttributeFactory.create("allocator", Allocator.instance, false, Allocator.class, this);
	}
	
	public Attribute2<Allocator> getAllocator() {
		return allocator;
	}

	@Override
	public StageResult configure(Stream2 inStream) {
		Preconditions.checkNotNull(startTime.getValue(), "startTime is null");
		Preconditions.checkNotNull(endTime.getValue(), "endTime is null");
		logger.debug("Padding audio from {} - {}", startTime.getValue(), endTime.getValue());
		this.inputInfo = (AudioStream) inStream;
		// start with an exact copy of the stream
		AudioStreamBuilder builder = new AudioStreamBuilder().fromAudioStream(inputInfo);

		// pad front? are we starting before the original stream?
		nextPts = inputInfo.getDuration();
		// no padding if the stream starts before the intended start, we would cut instead of pad
		if(nextPts.isGreaterThan(startTime.getValue())) {
			// yes, check the amount of padding needed
			startPadding = nextPts.minus(startTime.getValue()).convertTo(inputInfo.getSampleRate());
			pendingPadding = true;
			// adjust starting time, this all comes before the actual padding
			nextPts = startTime.getValue().convertTo(inputInfo.getTimeBase());
			builder.setStartTime(nextPts);
		}
		
		if (inputInfo.getStartTime() != null) {
			// stream has to have a start
			TimeValue streamStart = inputInfo.getStartTime().convertTo(inputInfo.getTimeBase());
			// calculate streamDuration by adding start to duration
			TimeValue streamDuration = inputInfo.getDuration().plus(streamStart);
			// pad back if the desired end of the stream goes beyond the end of the current stream
			TimeValue newEnd;
			// Back padding is added only when the requested end lies past the end of the input.
			// For example, input ending at 10 s with endTime 12 s gets 2 s of silence.
			if(endTime.getValue().isGreaterThan(streamDuration)) {
				// yes, calculate padding needed
				endPadding = endTime.getValue().minus(streamDuration).convertTo(inputInfo.getSampleRate());
				endPadPending = true;
				newEnd = endTime.getValue();
			} else {
				// end of existing content
				newEnd = streamDuration;
			}
			
			if (newEnd.isGreaterThan(nextPts)) {
				TimeValue duration = newEnd.minus(nextPts).convertTo(inputInfo.getTimeBase());
				// we have stuff left in the stream
				builder.setDuration(duration);
			} else {
				// start and end overlap, no stuff left in the stream
				builder.setDuration(TimeValue.ZERO);
			}
		} else {
			// With no known start the input end cannot be computed, so an explicit end time is
			// rejected.
			if(this.endTime.getValue() != TimeValue.NEGATIVE_INFINITY) throw new IllegalStateException("can not handle endtime for stream with unknown duration.");
		}

		outputInfo = builder.buildAudioStream();
		return StageResult.of(outputInfo, FrameFilter.Action.APPLY, FrameFilter.Delivery.DELAY);
	}


	@Override
	public MediaBuffer process(MediaBuffer q) {
		// Null input means end of data: each call returns one buffer, first the held packet, then
		// the end padding, and after that null.
		if(q == null) {
			// no regular frame left, check padding at end
			if(pendingFrame != null) {
				try {
					return passThrough(pendingFrame);
				} finally {
					pendingFrame = null;
				}
			} else if(endPadPending) {
				endPadPending = false;
				return createPadding(nextPts, this.endPadding);
				
			} else {
				return null;
			}
		}
		// The first packet is held back, and front silence is returned in its place.
		if(pendingPadding) {
			// this is the first frame, pass through to create padding based on this frame's attributes
			// Retained: the protocol releases its reference after this call, and passThrough
			// gives this one back.
			pendingFrame = q.retain();
			pendingPadding = false;
			return createPadding(nextPts, startPadding);
		}
		// A held packet goes out before this one, which is held in its place.
		if(pendingFrame != null) {
			try {
				return passThrough(pendingFrame);
			} finally {
				pendingFrame = q.retain();
			}
		}

		// passThrough gives back the reference it gets, and the protocol releases its own.
		return passThrough(q.retain());
	}

	private MediaBuffer createPadding(TimeValue pts, TimeValue duration) {
		SampleFormat format = outputInfo.getSampleFormat();
		if(format.isPlanar()) throw new IllegalArgumentException("planar not supported");
		// Bytes are bitWidth/8 × channels × duration.ticks, so 16-bit stereo over 480 ticks gives
		// 1920 bytes. Only packed, signed formats are accepted.
		ByteBuffer buf = allocator.getValue().allocate((int) (format.getBitWidth() / 8 * outputInfo.getChannelLayout().getChannelCount() * duration.ticks));
		if(format == SampleFormat.UNSIGNED_8_BIT)
			throw new IllegalArgumentException("unsigned not supported");
		
		MediaBufferBuilder mb = new MediaBufferBuilder().setBuffers(buf);
		mb.setMetadata(Stream2.class, this.outputInfo);
		mb.setPts(pts);
		mb.setDuration(duration);
		// Advancing nextPts makes the next passThrough check expect the end of this silence.
		nextPts = nextPts.plus(duration);
		mb.setFlags(() -> getAllocator().getValue().release(buf));

		return mb.build();
	}

	private MediaBuffer passThrough(MediaBuffer q) {
		TimeValue duration = q.getDuration();
		TimeValue pts = q.getPts();
		// Packets must be contiguous: each pts has to equal the end of what went out before, and a
		// gap or overlap fails with IllegalStateException.
		Preconditions.checkState(pts.equals(nextPts), "ptsse unequal %s - %s", pts, nextPts);
		nextPts = nextPts.plus(duration);
		MediaBufferBuilder builder = MediaBufferBuilder.from(q, MetadataMode.PROPAGATE);
		builder.setMetadata(Stream2.class, outputInfo);
		builder.setPts(pts);
		builder.setDuration(duration.convertTo(inputInfo.getTimeBase()));
		
		Sample sample = q.findMetadata(Sample.class);
		if (sample != null) {
			// set new duration
			PacketBuilder packetBuilder = new PacketBuilder();
			packetBuilder.from(sample);
			packetBuilder.setDuration(duration.convertTo(inputInfo.getTimeBase()));
			builder.setMetadata(Sample.class, packetBuilder.build());
		}

		ChunkIndex chunk = q.findMetadata(ChunkIndex.class);
		if (chunk != null) {
			AudioFrameBuilder frameBuilder = new AudioFrameBuilder();
			frameBuilder.from(chunk);
			frameBuilder.setNumSamples(duration.ticks);
			builder.setMetadata(ChunkIndex.class, frameBuilder.build());
		}
		return builder.build();
	}

	public Attribute2<TimeValue> getStartTime() {
		return this.startTime;
	}

	public Attribute2<TimeValue> getEndTime() {
		return this.endTime;
	}

}
