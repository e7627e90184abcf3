/*
 * Builds Sample values by filling a PacketData state. Timestamps and duration are checked in their
 * setters, validate() checks nothing, and build() copies the state, extension values included,
 * into a new PacketData.
 */
package de.lanteno.media.av.container.impl;

import com.google.common.base.Preconditions;

import de.lanteno.media.av.streams.Sample;
import de.lanteno.media.av.time.TimeValue;

public class PacketBuilder extends AbstractBuilder<PacketData, Sample> {

	
	public PacketBuilder() {
		super(new PacketData());
	}
	

	@Override
	public PacketBuilder from(Sample p) {
		return (PacketBuilder)super.from(p);
	}
	
	
	@Override
	protected Sample copyInto(Sample source, PacketData packet) {

		packet.dts = source.getDecodeTime();
		packet.pts = source.getPresentationTime();
		packet.keyFrame = source.isKeyFrame();
		packet.duration = source.getDurationValue();
		packet.offset = source.getOffset();
		// For each adapter type, every value from unwrapAll is appended. So from() adds to
		// extensions already in the state rather than replacing them, and build() gives the new
		// packet its own multimap.
		source.getAdapterTypes().forEach(type -> packet.extensions.putAll(type, source.unwrapAll(type)));
		return packet;
	}
	
	
	/** the decoding timestamp */
	public PacketBuilder setDts(TimeValue dts) {
		Preconditions.checkNotNull(dts, "dts null");
		// Accepts an invalid value or a finite one; an indefinite dts throws
		// IllegalArgumentException.
		Preconditions.checkArgument(!dts.isValid() || dts.isFinite(),
				"dts is infinity");
		state.dts = dts;
		return this;
	}

	public TimeValue getDts() {
		return state.dts;
	}


	/** the presentation timestamp */
	public PacketBuilder setPts(TimeValue pts) {
		Preconditions.checkNotNull(pts, "pts null");
		// Stricter than setDts: a finite pts also needs a timebase whose numerator is not zero.
		Preconditions.checkArgument(pts.isInvalid() || (pts.isFinite() && pts.timebase.getNumerator() != 0),
				"pts is infinity");
		state.pts = pts;
		return this;
	}
	
	
	public TimeValue getPts() {
		return state.pts;
	}


	/** the duration of the packet */
	public PacketBuilder setDuration(TimeValue duration) {
		Preconditions.checkNotNull(duration, "duration null");
		// Same rule as AVContainerBuilder.setDuration: invalid, indefinite, or finite and not
		// negative.
		Preconditions.checkArgument(!duration.isValid()
				|| duration.isIndefinite()
				|| (duration.isFinite() && !duration.isLessThan(TimeValue.ZERO)),
				"duration %s is invalid", duration);
		state.duration = duration;
		return this;
	}
	
	
	public TimeValue getDuration() {
		return state.duration;
	}


	/** the position of the data in the underlying data stream, -1 if unknown */
	public PacketBuilder setOffset(long offset) {
		state.offset = offset;
		return this;
	}
	

	/** true, if the packet is a key frame */
	public PacketBuilder setKeyFrame(boolean b) {
		state.keyFrame = b;
		return this;
	}

	
	/** adds an extension value of the given type */
	public PacketBuilder addExtensionType(Class<?> type, Object value) {
		// Adds alongside any earlier value of the same type; PacketData.unwrap() then returns the
		// first one added.
		state.extensions.put(type, value);
		return this;
	}

	
	/** {@inheritDoc} */
	@Override
	protected void validate() {
	}
}
