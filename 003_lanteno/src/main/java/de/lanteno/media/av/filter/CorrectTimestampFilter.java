/*
 * Shifts the presentation timestamp of every buffer by a fixed tick offset so that inStartTime
 * maps to outStartTime, and rewrites packet decode timestamps as a contiguous chain. configure
 * computes the offset in the track's time base and builds a new Track with the output start time.
 * process2 applies the offset and attaches that Track, plus rebuilt packet, video frame and audio
 * metadata, to each output buffer. lastDts carries state from one process2 call to the next, so
 * buffers must arrive in order.
 */
package de.lanteno.media.av.filter;

import de.lanteno.media.av.MetadataMode;
import de.lanteno.media.av.filter.FrameFilter.Decision;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import de.lanteno.attribute.Attribute2;
import de.lanteno.attribute.Attributes2;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.MediaBufferBuilder;
import de.lanteno.media.av.MediaType;
import de.lanteno.media.av.builder.AudioFrameBuilder;
import de.lanteno.media.av.builder.PacketBuilder;
import de.lanteno.media.av.builder.StreamBuilder;
import de.lanteno.media.av.builder.StreamBuilderFactory;
import de.lanteno.media.av.builder.VideoFrameBuilder;
import de.lanteno.media.av.stream.Source;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.TimeBase2;
import de.lanteno.media.av.time.RationalTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CorrectTimestampFilter extends BaseFilter {

	private Logger logger = LoggerFactory.getLogger(getClass());

	private Attribute2<RationalTime> inStartTime = Attributes2.create("inStartTime", null, false, RationalTime.class, this);
	private Attribute2<RationalTime> outStartTime = Attributes2.create("outStartTime", null, false, RationalTime.class, this);
	/**
	 * Extra ticks added, on top of the pts offset, only to the first rewritten dts.
	 */
	private Attribute2<Long> dtsOffset = Attributes2.create("dtsOffset", 0l, false, Long.class, this);

	public Attribute2<RationalTime> getInStartTime() {
		return inStartTime;
	}

	public Attribute2<RationalTime> getOutStartTime() {
		return outStartTime;
	}

	public Attribute2<Long> getDtsOffset() {
		return dtsOffset;
	}

	private Track stream;
	/**
	 * Computed by configure; process2 adds it to each valid pts.
	 */
	private long ptsOffset;
	/**
	 * Dts for the next packet, computed as the previous dts plus that packet's duration.
	 */
	private RationalTime lastDts;

	@Override
	public FrameFilter.Decision configure(Track stream) {
		// Unset in and out start times fall back to this value. When both are unset the offset is
		// zero.
		RationalTime fileStartTime = stream.getDurationPts();
		if (inStartTime.getValue() == null) {
			inStartTime.setValue(fileStartTime);
		}
		if (outStartTime.getValue() == null) {
			outStartTime.setValue(fileStartTime);
		}

		StreamBuilder builder = StreamBuilderFactory.create(stream);
		long inTicks = inStartTime.getValue().convertTo(stream.getTimeBase()).ticks;
		RationalTime outStart = outStartTime.getValue().convertTo(stream.getTimeBase());
		builder.setStartTime(outStart);
		// Example: an in start of 1000 ticks and an out start of 0 ticks give -1000, so pts 1500
		// becomes 500.
		ptsOffset = outStart.ticks - inTicks;
		logger.debug("Initialized CorrectTimestampFilter with in/out start times {} -> {}", inStartTime.getValue(), outStartTime.getValue());
		logger.debug("Computed PTS offset {}", ptsOffset);
		this.stream = builder.build();
		return Decision.of(this.stream, Action.APPLY);
	}

	@Override
	public MediaBuffer process2(MediaBuffer in) {
		MediaBufferBuilder out = MediaBufferBuilder.from(in, MetadataMode.PROPAGATE);
		RationalTime newPts = in.getPts();
		// Invalid pts values pass through unshifted.
		if (newPts.isValid()) {
			newPts = newPts.plusTicks(ptsOffset);
		}
		if (logger.isTraceEnabled() && newPts != in.getPts()) {
			logger.trace("Correcting pts {} -> {}", in.getPts(), newPts);
		}
		out.setPts(newPts);
		out.setMetadata(Track.class, stream);
		
		Source packet = in.findMetadata(Source.class);
		if (packet != null) {
			PacketBuilder packetBuilder = new PacketBuilder();
			packetBuilder.copyFrom(packet);
			RationalTime newDts;
			// Only the first packet carrying Source gets a dts from its own end time. Later ones
			// continue from the previous dts.
			if (lastDts == null) {
				// Example: packet dts 100 with ptsOffset -50 and dtsOffset 0 gives 50. With a
				// duration of 10, the next packet gets 60.
				newDts = packet.getDts().plusTicks(this.ptsOffset + getDtsOffset().getValue());
			} else {
				newDts = lastDts;
			}
			if (logger.isTraceEnabled() && newDts != packet.getDts()) {
				logger.trace("Correcting dts {} -> {}", packet.getDts(), newDts);
			}
			packetBuilder.setDts(newDts);
			packetBuilder.setPts(newPts);
			// The next dts is this dts plus the duration, so a max-time or zero duration throws
			// IllegalStateException here.
			Preconditions.checkState(!packet.getDuration().isMaxTime() && !packet.getDuration().equals(RationalTime.ZERO),
					"Packet with invalid or zero duration cannot be used to compute next dts");
			this.lastDts = packet.getDuration().plus(newDts);

			out.setMetadata(Source.class, packetBuilder.build());
		}
		MediaType type = in.getMediaType();
		if (type == MediaType.VIDEO) {
			de.lanteno.media.av.stream.Frame videoFrame = in.findMetadata(de.lanteno.media.av.stream.Frame.class);
			if (videoFrame != null) {
				VideoFrameBuilder vfBuilder = new VideoFrameBuilder();
				vfBuilder.copyFrom(videoFrame);
				// The video frame metadata gets the shifted pts so that it matches the buffer.
				vfBuilder.setPts(newPts);
				out.setMetadata(de.lanteno.media.av.stream.Frame.class, vfBuilder.build());
			}
		} else if (type == MediaType.AUDIO) {
			TimeBase2 audioFrame = in.findMetadata(TimeBase2.class);
			if (audioFrame != null) {
				// Audio metadata is rebuilt from a copy, with no timestamp change.
				AudioFrameBuilder afBuilder = new AudioFrameBuilder();
				afBuilder.copyFrom(audioFrame);
				out.setMetadata(TimeBase2.class, afBuilder.build());
			}
		}
		return out.create();
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("inStartTime", inStartTime.getValue()).add("outStartTime", outStartTime.getValue())
				.add("dtsOffset", getDtsOffset().getValue()).omitNullValues().toString();
	}
}
