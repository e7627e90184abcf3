package de.lanteno.media.av;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import de.lanteno.media.av.builder.StreamBuilder;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.TimeValue;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds media buffers, either from scratch or from a source media buffer.
 *
 * <p>A builder created from a source buffer that holds data keeps a reference
 * to it and releases it in {@link #build()}; the data and flags of such a
 * builder cannot be changed.</p>
 *
 * <p>Metadata is stored per class in one of the two {@link MetadataMode}
 * modes, {@code CHECK} or {@code PROPAGATE}. Copying the {@code CHECK} part of
 * a source buffer makes the builder <em>constrained</em>: its pts, duration,
 * media type and {@code CHECK} metadata can then no longer be changed, except
 * for replacing the track by one derived from the current track.
 * {@code PROPAGATE} metadata can be changed even under constraints.</p>
 *
 * <p>Once all options for the new media-buffer are defined, {@code build()} can
 * be called to finalize the builder and create a new media buffer.</p>
 */
public class MediaBufferBuilder {

	/**
	 * Set by from() whenever the CHECK part is copied. While true, the pts, duration and
	 * media-type setters throw IllegalStateException.
	 */
	public boolean constrained;

	private final List<ByteBuffer> buffers = new ArrayList<ByteBuffer>();

	/**
	 * Non-null only when the source frame had data. While set, setBuffers and setFlags throw, and
	 * build() releases it.
	 */
	private MediaBuffer source;
	private Disposable flags;
	/**
	 * pts, duration and media type stay at these defaults unless they are set or copied from a
	 * source.
	 */
	private TimeValue pts = TimeValue.INVALID;
	private TimeValue duration = TimeValue.INVALID;
	private MediaType mediaType = MediaType.UNKNOWN;
	/**
	 * Insertion order is kept, so metadata reaches the MediaBuffer in the order it was added.
	 */
	private final Map<Class<?>, Object> propagatedMetadata = new LinkedHashMap<Class<?>, Object>();
	private final Map<Class<?>, Object> checkedMetadata = new LinkedHashMap<Class<?>, Object>();

	public static MediaBufferBuilder from(MediaBuffer source) {
		return from(source, null);
	}

	public static MediaBufferBuilder from(MediaBuffer source, MetadataMode fromMode) {
		MediaBufferBuilder b = new MediaBufferBuilder();
		if (source.getBuffers().length > 0) {
			// a no-data buffer cannot be copied so null the source
			// in this case
			b.source = source;
		}
		// A null mode copies both parts, so the builder ends up constrained and also holds
		// PROPAGATE metadata.
		if (fromMode == null || fromMode == MetadataMode.CHECK) {
			ImmutableMap<Class<?>, Object> checked = source
					.getMetadataMap(MetadataMode.CHECK);
			b.checkedMetadata.putAll(checked);
			b.mediaType = source.getMediaType();
			b.duration = source.getDuration();
			b.pts = source.getPts();
			b.constrained = true;
		}
		if (fromMode == null || fromMode == MetadataMode.PROPAGATE) {
			ImmutableMap<Class<?>, Object> propagated = source
					.getMetadataMap(MetadataMode.PROPAGATE);
			b.propagatedMetadata.putAll(propagated);
		}
		return b;
	}

	public static MediaBufferBuilder fromPropagated(MediaBuffer source) {
		// Takes no source reference and is never constrained. pts, duration and media type remain
		// at their defaults.
		MediaBufferBuilder b = new MediaBufferBuilder();
		b.propagatedMetadata.putAll(source.getMetadataMap(MetadataMode.PROPAGATE));
		return b;
	}

	public MediaBufferBuilder setBuffers(ByteBuffer... buffers) {
		Preconditions.checkArgument(buffers != null && buffers.length > 0);
		Preconditions.checkState(source == null,
				"Cannot change data of a copy-by-reference media buffer");
		// Replaces any buffers set earlier.
		this.buffers.clear();
		this.buffers.addAll(Arrays.asList(buffers));
		return this;
	}

	public MediaBufferBuilder setBuffers(Iterable<ByteBuffer> buffers) {
		return setBuffers(Iterables.toArray(buffers, ByteBuffer.class));
	}

	public MediaBufferBuilder setFlags(Disposable flags) {
		Preconditions.checkNotNull(flags);
		Preconditions.checkState(source == null,
				"Cannot change data of a copy-by-reference media buffer");
		this.flags = flags;
		return this;
	}

	public MediaBufferBuilder setMetadata(Class<?> clazz, Object instance) {
		// A null instance removes the class from both maps. Constraints do not block this removal.
		if (instance == null) {
			checkedMetadata.remove(clazz);
			propagatedMetadata.remove(clazz);
			return this;
		}
		// Non-null values default to CHECK mode, so on a constrained builder this throws unless
		// the exception for Track below applies.
		return setMetadata(clazz, instance, MetadataMode.CHECK);
	}

	public MediaBufferBuilder setMetadata(Class<?> clazz, Object instance,
			MetadataMode mode) {
		Preconditions.checkNotNull(clazz);
		Preconditions.checkNotNull(instance);
		Preconditions.checkArgument(clazz.isAssignableFrom(instance.getClass()),
				"Metadata object %s is not a %s", instance, clazz.getName());
		if (mode == MetadataMode.CHECK) {
			if (constrained) {
				// Only a Track that is a StreamBuilder.Stream2 wrapping the current Track entry is
				// accepted. Any other Track fails the cast with ClassCastException.
				if (instance instanceof Track
						&& ((StreamBuilder.StreamImpl) instance).delegate == checkedMetadata
								.get(Track.class)) {
					checkedMetadata.put(clazz, instance);
					return this;
				}
				// Stream is not a copy of previous instance
				throw new IllegalStateException("Cannot change CHECK"
						+ " metadata without violating check"
						+ " constraints on the source buffer.");
			}
			checkedMetadata.put(clazz, instance);
		} else if (mode == MetadataMode.PROPAGATE) {
			propagatedMetadata.put(clazz, instance);
		} else {
			throw new IllegalArgumentException("Unsupported metadata mode: "
					+ mode);
		}
		return this;
	}

	public MediaBufferBuilder setPts(RationalTime pts) {
		return setPts(toTimeValue(pts));
	}

	public MediaBufferBuilder setPts(TimeValue pts) {
		Preconditions.checkState(!constrained,
				"Cannot change pts without violating check constraints on the source buffer.");
		this.pts = pts;
		return this;
	}

	public MediaBufferBuilder setDuration(RationalTime duration) {
		return setDuration(toTimeValue(duration));
	}

	public MediaBufferBuilder setDuration(TimeValue duration) {
		Preconditions.checkState(!constrained,
				"Cannot change duration without violating check constraints on the source buffer.");
		this.duration = duration;
		return this;
	}

	public MediaBufferBuilder setMediaType(MediaType mediaType) {
		Preconditions.checkState(!constrained,
				"Cannot change media-type without violating check constraints on the source buffer.");
		this.mediaType = mediaType;
		return this;
	}

	/** The buffer's form of a time: the same ticks and time base; INVALID stays INVALID. */
	private static TimeValue toTimeValue(RationalTime time) {
		return time == null || time.isInvalid() ? TimeValue.INVALID : TimeValue.of(time.ticks, time.timebase);
	}

	/**
	 * Finalizer method. Creates the media buffer and releases the source
	 * buffer, if any.
	 *
	 * @return new media buffer
	 */
	public MediaBuffer build() {
		// The frame is created before the source is released, because the new MediaBuffer is built from
		// the source.
		MediaBuffer createdFrame = create();
		if (source != null) {
			source.release();
		}
		return createdFrame;
	}

	@MethodMarker
	public MediaBuffer create() {
		return new MediaBuffer(source, buffers.toArray(new ByteBuffer[buffers
				.size()]), flags, pts, duration, mediaType, checkedMetadata,
				propagatedMetadata);
	}
}
