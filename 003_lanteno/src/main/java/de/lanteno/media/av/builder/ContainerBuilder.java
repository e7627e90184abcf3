/*
 * Builds MediaFile descriptions of a container: its format, timing, identifiers, tracks and
 * metadata. Setters and copyFrom write into a ContainerImpl held by the builder. build checks that
 * a format, a non-empty track list, a duration and a start time are present, then copies
 * everything into a fresh ContainerImpl through copyInto. createStream hands out a per-track
 * builder, whose tracks can then be passed to setStreams.
 */
package de.lanteno.media.av.builder;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;

import de.lanteno.collect.IterableUtils;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.stream.AudioTrack2;
import de.lanteno.media.av.stream.MediaFile;
import de.lanteno.media.av.stream.Picture;
import de.lanteno.media.av.stream.Track;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.stream.VideoTrackEntry;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.av.time.Timecode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ContainerBuilder extends AbstractBuilder<ContainerBuilder.ContainerImpl, MediaFile> {

	public ContainerBuilder() {
		super(new ContainerImpl());
	}

	@Override
	public ContainerBuilder copyFrom(MediaFile container) {
		return (ContainerBuilder) super.copyFrom(container);
	}

	/**
	 * Each field is read from the getter that ContainerImpl returns it through (bitRate from
	 * getBitRate, duration from getDuration, and so on). build() relies on this exact pairing to
	 * copy the target field for field, so changing one side means changing the other.
	 */
	@Override
	protected MediaFile copyInto(MediaFile container, ContainerImpl impl) {
		impl.format = container.getContainerFormat();
		impl.bitRate = container.getBitRate();
		impl.duration = container.getDuration();
		impl.startTime = container.getStartTime();
		impl.acquisitionTimestamp = container.getAcquisitionTimestamp();
		impl.timecode = container.getTimecode();
		// Copies the list so the container and its source never share one ArrayList; the Track
		// objects inside are still the same references.
		impl.streams = new ArrayList<>(container.getTracks());
		impl.label = container.getLabel();
		impl.description = container.getDescription();
		impl.materialPackageId = container.getMaterialPackageId();
		impl.altPackageId = container.getAltPackageId();
		// Merges rather than replaces: the target's existing entries stay unless the source has
		// the same key. Two copyFrom calls therefore combine their metadata, while every other
		// field takes the latest source. In build the fresh ContainerImpl starts with an empty
		// TreeMap, so the result's map equals the target's.
		impl.extensions.putAll(container.getMetadata());
		return impl;
	}

	public ContainerBuilder setFormat(ContainerFormat format) {
		target.format = format;
		return this;
	}

	public ContainerBuilder setBitRate(long bitRate) {
		target.bitRate = bitRate;
		return this;
	}

	public ContainerBuilder setDuration(RationalTime duration) {
		Preconditions.checkNotNull(duration, "duration is null");
		// Allowed are an invalid time, the maximum time, or a finite time not before zero; a
		// negative finite duration, for example, fails with IllegalArgumentException.
		Preconditions.checkArgument(!duration.isValid() || duration.isMaxTime() || (duration.isFinite() && !duration.isBefore(RationalTime.ZERO)),"duration %s is invalid", duration);
		target.duration = duration;
		return this;
	}

	public ContainerBuilder setStartTime(RationalTime startTime) {
		Preconditions.checkNotNull(startTime, "start time is null");
		target.startTime = startTime;
		return this;
	}

	public ContainerBuilder setAcquisitionTimestamp(long acquisitionTimestamp) {
		target.acquisitionTimestamp = acquisitionTimestamp;
		return this;
	}

	public ContainerBuilder setTimecode(Timecode timecode) {
		target.timecode = timecode;
		return this;
	}

	public ContainerBuilder setMaterialPackageId(String materialPackageId) {
		target.materialPackageId = materialPackageId;
		return this;
	}

	public ContainerBuilder setAltPackageId(String altPackageId) {
		target.altPackageId = altPackageId;
		return this;
	}

	public ContainerBuilder setStreams(List<Track> streams) {
		// Stores the caller's list itself. build later copies it into a new ArrayList, so changes
		// made to this list after build do not reach the built container.
		target.streams = streams;
		return this;
	}

	public ContainerBuilder setLabel(String label) {
		target.label = label;
		return this;
	}

	public ContainerBuilder setDescription(String description) {
		target.description = description;
		return this;
	}

	public ContainerBuilder setExtensions(Map<String, Object> extensions) {
		// Clears first so the map ends up equal to the argument; the entries go into a TreeMap,
		// which orders them by key.
		target.extensions.clear();
		this.target.extensions.putAll(extensions);
		return this;
	}

	/**
	 * Returns a fresh, unconfigured builder chosen by exact class equality, so a subtype of one of
	 * the four interfaces falls through to the exception. T is an unchecked cast, so assigning the
	 * result to the wrong builder type fails with ClassCastException at the call site.
	 */
	public <T> T createStream(Class<? extends Track> type) {
		StreamBuilder builder = null;
		if (Picture.class.equals(type)) {
			builder = new AudioStreamBuilder();
		} else if (VideoTrack.class.equals(type)) {
			builder = new VideoStreamBuilder();
		} else if(AudioTrack2.class.equals(type)) {
			builder = new SubtitleStreamBuilder();
		} else if (VideoTrackEntry.class.equals(type)) {
			builder = new DataStreamBuilder();
		} else {
			throw new IllegalArgumentException("illegal stream type: " + type);
		}
		return (T) builder;
	}

	@Override
	protected void validate() {
		// Uses checkState, so a missing field surfaces as IllegalStateException from build before
		// anything is copied.
		Preconditions.checkState(target.format != null, "No format set");
		Preconditions.checkState(target.streams != null, "No streams set");
		Preconditions.checkState(!target.streams.isEmpty(), "Streams empty");
		Preconditions.checkState(target.duration != null, "No duration set");
		Preconditions.checkState(target.startTime != null, "No startTime set");
	}

	public static class ContainerImpl implements MediaFile {

		protected ContainerFormat format;
		/**
		 * bitRate and acquisitionTimestamp stay -1 until set. duration starts INVALID and
		 * startTime starts ZERO, so only format and streams lack a default that passes validate.
		 */
		protected long bitRate = -1;
		protected RationalTime duration = RationalTime.INVALID;
		protected RationalTime startTime = RationalTime.ZERO;
		protected long acquisitionTimestamp = -1;
		protected Timecode timecode;

		protected String label;
		protected String description;
		protected String materialPackageId;
		protected String altPackageId;

		/**
		 * Null until setStreams or copyFrom runs; the track queries below iterate it without a
		 * null check.
		 */
		protected List<Track> streams;

		protected Map<String, Object> extensions = new TreeMap<>();

		@Override
		public ContainerFormat getContainerFormat() {
			return format;
		}

		@Override
		public long getAcquisitionTimestamp() {
			return acquisitionTimestamp;
		}

		@Override
		public String getLabel() {
			return label;
		}

		@Override
		public String getDescription() {
			return description;
		}

		@Override
		public RationalTime getDuration() {
			return duration;
		}

		@Override
		public RationalTime getStartTime() {
			return startTime;
		}

		@Override
		public long getBitRate() {
			return bitRate;
		}

		@Override
		public Timecode getTimecode() {
			return timecode;
		}

		@Override
		public List<Track> getTracks() {
			return streams;
		}


		@Override
		public VideoTrack getVideoTrack() {
			// Filters by interface with instanceOf, so a track that implements both VideoTrack and
			// Picture would be matched by this method and by getPrimaryPicture.
			return (VideoTrack) IterableUtils.find(getTracks(), Predicates.instanceOf(VideoTrack.class));
		}
		
		@Override
		public Picture getPrimaryPicture() {
			return (Picture) IterableUtils.find(getTracks(), Predicates.instanceOf(Picture.class));
		}

		@Override
		public List<VideoTrack> getVideoTracks() {
			// Builds a new list on each call, keeps the order of getTracks, and returns an empty
			// list when no track matches.
			List<VideoTrack> videoStreams = new ArrayList<>();
			for (Track stream : getTracks()) {
				if (stream instanceof VideoTrack) {
					videoStreams.add((VideoTrack) stream);
				}
			}
			return videoStreams;
		}

		@Override
		public List<Picture> getPictures() {
			List<Picture> audioStreams = new ArrayList<>();
			for (Track stream : getTracks()) {
				if (stream instanceof Picture) {
					audioStreams.add((Picture) stream);
				}
			}
			return audioStreams;
		}

		@Override
		public String getMaterialPackageId() {
			return materialPackageId;
		}

		@Override
		public String getAltPackageId() {
			return altPackageId;
		}

		@Override
		public Map<String, Object> getMetadata() {
			return extensions;
		}

		@Override
		public <E> E getExtension(Class<E> type) {
			// Extension lookup by type is not supported here; both extension methods always throw,
			// and getMetadata gives access to the map instead.
			throw new UnsupportedOperationException("Extensions not implemented");
		}

		@Override
		public ImmutableList<Class<?>> getExtensionTypes() {
			throw new UnsupportedOperationException("Extensions not implemented");
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("AVContainer [format=");
			builder.append(format);
			builder.append(", bitRate=");
			builder.append(bitRate);
			builder.append(", duration=");
			builder.append(duration);
			builder.append(", startTime=");
			builder.append(startTime);
			builder.append(", acquisitionTimestamp=");
			builder.append(acquisitionTimestamp);
			builder.append(", timecode=");
			builder.append(timecode);
			builder.append(", streams=");
			builder.append(streams);
			builder.append(", materialPackageID=");
			builder.append(materialPackageId);
			builder.append("]");
			return builder.toString();
		}
	}
}
