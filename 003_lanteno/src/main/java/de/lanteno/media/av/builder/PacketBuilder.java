/*
 * Builds Source packet descriptions holding presentation and decode times, a duration, an offset,
 * a key-frame flag and typed extension objects. Setters and copyFrom fill a PacketImpl owned by
 * the builder. validate checks nothing, so build always copies that target into a fresh PacketImpl
 * through copyInto.
 */
package de.lanteno.media.av.builder;

import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ListMultimap;

import de.lanteno.media.av.stream.Source;
import de.lanteno.media.av.time.RationalTime;

import java.util.List;

public class PacketBuilder extends AbstractBuilder<PacketBuilder.PacketImpl, Source> {

	public PacketBuilder() {
		super(new PacketImpl());
	}


	@Override
	public PacketBuilder copyFrom(Source packet) {
		return (PacketBuilder) super.copyFrom(packet);
	}

	@Override
	protected Source copyInto(Source packet, PacketImpl impl) {
		// dts comes from getDts and pts from getPts, mirroring PacketImpl's getters so
		// that build() copies each field back into itself.
		impl.dts = packet.getDts();
		impl.pts = packet.getPts();
		impl.keyFrame = packet.isKeyFrame();
		impl.duration = packet.getDuration();
		impl.offset = packet.getOffset();
		// Appends every extension value for each type, so copying from a source adds to what the
		// target already holds; calling copyFrom twice with the same packet doubles each list.
		packet.getExtensionTypes().forEach(type -> impl.extensions.putAll(type,packet.getExtensions(type)));
		return impl;
	}

	public PacketBuilder setDts(RationalTime dts) {
		Preconditions.checkNotNull(dts, "dts null");
		// Rejects only a valid but non-finite time; invalid or finite values pass.
		Preconditions.checkArgument(!dts.isValid() || dts.isFinite(),"dts is infinity");
		this.target.dts = dts;
		return this;
	}

	public RationalTime getDts() {
		return target.dts;
	}

	public PacketBuilder setPts(RationalTime pts) {
		Preconditions.checkNotNull(pts, "pts null");
		// Stricter than setDts: a finite pts whose timebase numerator is 0 is also rejected, with
		// the same message as the infinity case.
		Preconditions.checkArgument(pts.isInvalid() || (pts.isFinite() && pts.timebase.getNumerator() != 0l),"pts is infinity");
		this.target.pts = pts;
		return this;
	}

	public RationalTime getPts() {
		return this.target.pts;
	}

	public PacketBuilder setDuration(RationalTime duration) {
		Preconditions.checkNotNull(duration, "duration null");
		// Accepts an invalid time, the maximum time, or a finite time not before zero, the same
		// rule that ContainerBuilder.setDuration uses.
		Preconditions.checkArgument(!duration.isValid() || duration.isMaxTime() || (duration.isFinite() && !duration.isBefore(RationalTime.ZERO)),"duration %s is invalid", duration);
		this.target.duration = duration;
		return this;
	}

	public RationalTime getDuration() {
		return this.target.duration;
	}

	public PacketBuilder setOffset(long offset) {
		this.target.offset = offset;
		return this;
	}

	public PacketBuilder setKeyFrame(boolean keyFrame) {
		this.target.keyFrame = keyFrame;
		return this;
	}

	@Override
	protected void validate() {
	}

	public PacketBuilder addExtension(Class<?> type, Object extension) {
		// The multimap keeps every value added for a type in insertion order, duplicates included.
		// For example, adding x and then y under A makes getExtension(A) return x and
		// getExtensions(A) return [x, y].
		target.extensions.put(type, extension);
		return this;
	}

	public static class PacketImpl implements Source {
		RationalTime pts = RationalTime.INVALID;
		RationalTime dts = RationalTime.INVALID;
		RationalTime duration = RationalTime.INVALID;
		long offset = -1;
		boolean keyFrame;
		ListMultimap<Class<?>, Object> extensions = ArrayListMultimap.create();

		@Override
		public RationalTime getPts() {
			return pts;
		}

		@Override
		public RationalTime getDts() {
			return dts;
		}

		@Override
		public boolean isKeyFrame() {
			return keyFrame;
		}

		@Override
		public RationalTime getDuration() {
			return duration;
		}

		@Override
		public long getOffset() {
			return offset;
		}

		@Override
		public <T> T getExtension(Class<T> type) {
			List<Object> list = extensions.get(type);
			// Returns null for a type that was never added; Guava's get yields an empty list
			// rather than null, so no containsKey check is needed.
			return list.isEmpty() ? null : (T) list.get(0);
		}

		@Override
		public <T> List<T> getExtensions(Class<T> type) {
			// Returns Guava's view of that type's values, cast without a check to List<T>.
			return (List<T>) extensions.get(type);
		}

		@Override
		public ImmutableList<Class<?>> getExtensionTypes() {
			return ImmutableList.copyOf(extensions.keySet());
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("Packet[");
			builder.append("pts=");
			builder.append(pts);
			builder.append(", dts=");
			builder.append(dts);
			builder.append(", duration=");
			builder.append(duration);
			builder.append(", offset=");
			builder.append(offset);
			builder.append(", isKeyFrame=");
			builder.append(keyFrame);
			builder.append(", extensionTypes=");
			builder.append(getExtensionTypes());
			builder.append("]");
			return builder.toString();
		}
	}
}
