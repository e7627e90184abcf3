package de.lanteno.media.components.extraction;

import com.google.common.base.Predicate;
import com.google.common.base.Preconditions;

import de.lanteno.content.Entry;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.Rotation;
import de.lanteno.media.av.ScaleMode;
import de.lanteno.media.av.stream.Channel2;
import de.lanteno.media.av.stream.MediaFile;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.Marker2;
import de.lanteno.media.components.metadata.MarkerPredicates;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.List;

/**
 * This listener is supposed to be used with the {@link MetadataExtractionTask}
 */
public interface ProcessingListener<T> {
	/**
	 * Options for processing media files with this listener. Use these options to influence
	 * the {@link MetadataExtractionTask} work.
	 */
	public static interface ProcessingOptions {
		/**
		 * Defines the pixel size of the start and end frames extracted for the relevant markers.
		 *
		 * @return the size or {@code null} to extract no key frames
		 */
		default Dimension2 getThumbnailSize() {
			return null;
		}

		/**
		 * @return {@code true} to extract key frames in the storage size of the video track instead of
		 * {@link #getThumbnailSize()}
		 */
		default boolean skipsThumbnail() {
			return false;
		}

		/**
		 * Defines the rotation of the extracted key frames.
		 *
		 * @return the rotation policy
		 */
		default Rotation getRotationPolicy() {
			return Rotation.AUTOMATIC;
		}

		/**
		 * Defines the cropping or bar strategy
		 *
		 * @return the scaling strategy
		 */
		default ScaleMode getScalingStrategy() {
			return ScaleMode.BOXFIT_KEEP_ASPECT_RATIO;
		}

		/**
		 * @return the size of the thumbnail extracted for each image or video or {@code null} for none
		 */
		default Dimension2 getFallbackSize() {
			return null;
		}

		/**
		 * @return {@code true} if the processor listener requires the content source to be opened and passed along
		 */
		default boolean requiresContent() {
			return false;
		}

		/**
		 * @return {@code true} if key frames should be extracted for the relevant markers and {@code false} otherwise
		 */
		default boolean requiresThumbnail() {
			return false;
		}

		/**
		 * @return a predicate to control the marker entries being processed
		 */
		default Predicate<Marker2> getEntryFilter() {
			// Only consulted when requiresThumbnail() is true; otherwise the task collects no
			// markers.
			return marker -> marker != null && "default".equals(marker.getType());
		}

		/**
		 * @return {@code true} if the playable item should be processed instead of the given item
		 */
		default boolean usesEntryFilter() {
			return true;
		}

		/**
		 * @return {@code true} if the processor should collect the start frame and end frame for all relevant markers
		 */
		default boolean extractsKeyFrames() {
			return true;
		}
	}

	/**
	 * Each call returns a new instance that uses all the defaults.
	 */
	default ProcessingOptions getOptions() {
		return new ProcessingOptions() {};
	}

	/**
	 * Snapshot of one processed item. The item is required; every other part may be null.
	 */
	static abstract class ContentRecord<T> {
		private final Entry item;
		private final T metaData;
		private final Exception metaDataError;
		private final DescriptiveMetaData descriptiveMetaData;
		private final MediaBuffer thumbnail;

		ContentRecord(@Nonnull Entry item, @Nullable T metaData, @Nullable Exception metaDataException,
					  @Nullable DescriptiveMetaData descriptiveMetaData, @Nullable MediaBuffer thumbnail) {
			Preconditions.checkNotNull(item, "item cannot be null");
			this.item = item;
			this.metaData = metaData;
			this.metaDataError = metaDataException;
			this.descriptiveMetaData = descriptiveMetaData;
			this.thumbnail = thumbnail;
		}

		@Nonnull
		public Entry getItem() {
			return item;
		}

		/**
		 * @return the descriptive metadata for the item if it exists
		 */
		@Nullable
		public DescriptiveMetaData getDescriptiveMetaData() {
			return descriptiveMetaData;
		}

		/**
		 * @return an exception if there was an error on meta data extraction
		 */
		@Nullable
		public Exception getMetaDataError() {
			// MetadataExtractionTask always passes null here; content retrieval failures are only
			// logged.
			return metaDataError;
		}

		/**
		 * @return the extracted meta data or {@code null} if there was an error
		 */
		@Nullable
		public T getMetaData() {
			return metaData;
		}

		/**
		 * @return the thumbnail or {@code null} if a thumbnail was not requested
		 * or the extraction failed.
		 */
		@Nullable
		public MediaBuffer getThumbnail() {
			// The task releases this frame right after the record callback returns, so a listener
			// must not keep it.
			return thumbnail;
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder("ContentRecord{");
			sb.append("content=").append(item);
			sb.append(", descriptiveMetaData=").append(descriptiveMetaData);
			sb.append(", metaDataExtractionError=").append(metaDataError);
			sb.append(", metaData=").append(metaData);
			sb.append(", thumbnail=").append(thumbnail);
			sb.append('}');
			return sb.toString();
		}
	}

	/**
	 * Used for both video and audio; audio records never carry a thumbnail.
	 */
	public static class AVContentRecord extends ContentRecord<MediaFile> {
		AVContentRecord(Entry item, MediaFile metaData, Exception metaDataException,
			   			DescriptiveMetaData meta, MediaBuffer thumbnail) {
			super(item, metaData, metaDataException, meta, thumbnail);
		}
	}

	public static class PictureContentRecord extends ContentRecord<Channel2> {
		PictureContentRecord(Entry item, Channel2 metaData, Exception metaDataException,
							 DescriptiveMetaData meta, MediaBuffer thumbnail) {
			super(item, metaData, metaDataException, meta, thumbnail);
		}
	}

	/**
	 * Receives the item list and the marker list; the task fills the marker list from item
	 * metadata when none was given.
	 */
	default void onStart(List<Entry> entries, List<Marker2> marker) { }
	default void onAVRecord(AVContentRecord record) {}
	default void onAudioRecord(AVContentRecord record) {}
	default void onPictureRecord(PictureContentRecord record) {}
	/**
	 * Called once per relevant marker even if extraction was skipped or failed, so both frames may
	 * be null. End is null for zero-duration markers. Both frames are released after return.
	 */
	default void onKeyFrame(Marker2 marker, MediaBuffer start, MediaBuffer end) {}
	/**
	 * Called after each item, including one whose marker loop was stopped by an interruption.
	 */
	default void onItemProcessed() { }
	/**
	 * Called instead of getResult when the thread was interrupted during processing.
	 */
	default void onCancel() { }
	/**
	 * The task ignores the returned value.
	 */
	default T getResult() throws Exception { return null; }

}
