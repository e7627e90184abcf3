/*
 * Walks a list of media entries and hands each one's descriptive metadata, optionally opened
 * content and optional thumbnail to a ProcessingListener. It then extracts start and end frames
 * for the markers that the listener's options select. Those options drive every choice: which
 * markers are collected when none are given, whether content is opened, the thumbnail size, and
 * the key-frame size, scaling, rotation and LUTs. The listener is called in a fixed order: onStart
 * once, then for each item one record callback, onKeyFrame for each relevant marker and
 * onItemProcessed, and finally onCancel or getResult.
 */
package de.lanteno.media.components.extraction;

import com.google.common.base.Preconditions;

import de.lanteno.content.ChannelSource;
import de.lanteno.content.Entry;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.ScaleMode;
import de.lanteno.media.av.stream.Channel2;
import de.lanteno.media.av.stream.MediaFile;
import de.lanteno.media.av.stream.VideoTrack;
import de.lanteno.media.av.time.RationalTime;
import de.lanteno.media.components.lut.LutManager;
import de.lanteno.media.components.lut.LutOption;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.DescriptiveMetadataManager;
import de.lanteno.media.components.metadata.Marker2;
import de.lanteno.media.components.metadata.MediaCacheManager;
import de.lanteno.media.components.metadata.ThumbnailOptions;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link MetadataExtractionTask} supports the computation of metadata for a list of
 * {@link Entry}s. The metadata supported by {@link MetadataExtractionTask} depends
 * on the {@link ProcessingListener.ProcessingOptions}. {@link MetadataExtractionTask} transparently
 * chooses all {@link Marker2}s relevant to filtered for the media files provided via
 * {@link #setItems(List)}.
 */
public class MetadataExtractionTask implements Callable {

	/**
	 * A no-op observer by default, so process can call it without a null check.
	 */
	private ProcessingObserver observer = new ProcessingObserver() { };
	private final MediaCacheManager reader;
	private final DescriptiveMetadataManager metaDataReader;
	/**
	 * Stays null unless set, in which case no LUTs are looked up and the camera and creative
	 * options go unused.
	 */
	private LutManager lutProvider;
	private LutOption cameraLut;
	private LutOption creativeLut;

	private ProcessingListener listener;
	private List<Entry> items;
	/**
	 * Markers to extract key frames for; when this is null or empty, process replaces it with the
	 * markers collected from the items.
	 */
	private List<Marker2> entries;

	/**
	 * Set when the thread is interrupted, and decides whether onCancel or getResult ends the run.
	 */
	private boolean cancelled = false;

	private Logger logger = LoggerFactory.getLogger(MetadataExtractionTask.class);

	/**
	 * Create an instance of the {@link MetadataExtractionTask}
	 *
	 * @param reader the {@link MediaCacheManager} for extracting metadata like thumbnails
	 * @param metaDataReader the {@link DescriptiveMetadataManager} for loading the metadata
	 */
	@Inject
	public MetadataExtractionTask(MediaCacheManager reader, DescriptiveMetadataManager metaDataReader) {
		this.reader = reader;
		this.metaDataReader = metaDataReader;
	}

	/**
	 * Attach a custom {@link ProcessingObserver} for tracking this {@link MetadataExtractionTask}.
	 *
	 * @param observer an observer instance handling this processing task
	 */
	public void setObserver(ProcessingObserver observer) {
		this.observer = observer;
	}

	/**
	 * Attach a {@link ProcessingListener} for listening to this {@link MetadataExtractionTask}.
	 *
	 * @param listener a listener instance handling extracted metadata
	 */
	public void setListener(ProcessingListener listener) {
		this.listener = listener;
	}

	/**
	 * @param items the list of {@link Entry}s to be processed
	 */
	public void setItems(List<Entry> items) {
		this.items = items;
	}

	/**
	 * @param entries the list of {@link Marker2}s to be processed
	 */
	public void setEntries(List<Marker2> entries) {
		this.entries = entries;
	}

	/**
	 * Attach a LUT provider used to find the LUTs for the processed items.
	 *
	 * @param lutProvider LUT provider instance
	 */
	public void setLutProvider(LutManager lutProvider) {
		this.lutProvider = lutProvider;
	}

	/**
	 * Defines the option used to find the camera LUT.
	 *
	 * @param cameraLut the LUT option
	 * @see ThumbnailOptions.ThumbnailOptionsBuilder#setPrimaryTarget
	 */
	public void setCameraLut(LutOption cameraLut) {
		this.cameraLut = cameraLut;
	}

	/**
	 * Defines the option used to find the creative LUT.
	 *
	 * @param creativeLut the LUT option
	 * @see ThumbnailOptions.ThumbnailOptionsBuilder#setSecondaryTarget
	 */
	public void setCreativeLut(LutOption creativeLut) {
		this.creativeLut = creativeLut;
	}

	public Void process() throws ProcessingException {
		// A listener is required; without one, process fails with IllegalStateException before
		// touching any item.
		Preconditions.checkState(listener != null, "Called with no processor set");
		try {
			ProcessingListener.ProcessingOptions options = listener.getOptions();

			// without given entries, collect the relevant markers from the items' metadata
			if (entries == null || entries.isEmpty()) {
				// A new list is made instead of filling the given one, so a caller's empty list is
				// left untouched.
				entries = new ArrayList<>();
				for (Entry item : items) {
					entries.addAll(collectEntries(item, options));
				}
			}

			listener.onStart(items, entries);
			MediaFile mediaFile = null;
			Channel2 channel = null;
			for (Entry oIt : items) {
				// Checked before each item and again before each marker; isInterrupted leaves the
				// flag set, so breaking out of the marker loop also stops this loop at the next
				// item.
				if (Thread.currentThread().isInterrupted()) {
					cancelled = true;
					break;
				}
				Entry it = oIt;
				if (options.usesEntryFilter()) {
					// usesEntryFilter is true by default, so the entry's playable item is
					// processed and reported instead of the entry itself.
					it = reader.getPlayableItem(it);
				}
				DescriptiveMetaData descriptiveMetaData = metaDataReader.getMetadata((ChannelSource) it);
				MediaBuffer thumbnail = null;

				Dimension2 thumbnailSize = options.getFallbackSize();
				logger.debug("Extracting meta data for {}", it);
				switch (it.getContentType().getScanType()) {
					case IMAGE:
						channel = null;
						if (options.requiresContent()) {
							try {
								channel = it.getExtension(Channel2.class);
							} catch (Exception e) {
								logger.warn("Failed to retrieve PictureContainer for item {}. {}", it, e);
							}
						}
						if(thumbnailSize != null) {
							try {
								thumbnail = reader.getThumbnail(it, thumbnailSize.getWidth(), thumbnailSize.getHeight(), ScaleMode.BOXFIT_KEEP_ASPECT_RATIO);
							} catch (Exception e) {
								logger.warn("Failed to extract thumbnail for item {}", it, e);
							}
						}
						ProcessingListener.PictureContentRecord imageContentRecord = new ProcessingListener.PictureContentRecord(it, channel, null, descriptiveMetaData,
								thumbnail);
						// The thumbnail is released as soon as the listener returns, so a listener
						// must copy it if it wants to keep it.
						try {
							listener.onPictureRecord(imageContentRecord);
						} finally {
							if (thumbnail != null) {
								thumbnail.release();
							}
						}
						break;
					case VIDEO:
						mediaFile = null;
						if (options.requiresContent()) {
							try {
								mediaFile = it.getExtension(MediaFile.class);
							} catch (Exception e) {
								logger.warn("Failed to retrieve AVContainer for item {}. {}", it, e);
							}
						}
						if(thumbnailSize != null) {
							try {
								thumbnail = reader.getThumbnail(it, thumbnailSize.getWidth(), thumbnailSize.getHeight(), ScaleMode.BOXFIT_KEEP_ASPECT_RATIO);
							} catch (Exception e) {
								logger.warn("Failed to extract thumbnail for item {}", it, e);
							}
						}
						ProcessingListener.AVContentRecord avContentRecord = new ProcessingListener.AVContentRecord(it, mediaFile, null, descriptiveMetaData, thumbnail);
						try {
							listener.onAVRecord(avContentRecord);
						} finally {
							if (thumbnail != null) {
								thumbnail.release();
							}
						}
						break;
					case AUDIO:
						mediaFile = null;
						if (options.requiresContent()) {
							try {
								mediaFile = it.getExtension(MediaFile.class);
							} catch (Exception e) {
								logger.warn("Failed to retrieve AVContainer for item {}. {}", it, e);
							}
						}
						// Audio items get no thumbnail, so thumbnail is still null here and the
						// record carries none.
						ProcessingListener.AVContentRecord audioContentRecord = new ProcessingListener.AVContentRecord(it, mediaFile, null, descriptiveMetaData, thumbnail);
						listener.onAudioRecord(audioContentRecord);
						break;
					default:
						// An unknown scan type aborts the whole run, because this exception is
						// wrapped in a ProcessingException below.
						throw new IllegalStateException("Illegal content type "+it.getContentType()+", item was "+it);
				}

				// Key frames are extracted only when the options ask for them and the content type
				// is not single-frame.
				if (options.requiresThumbnail() && !it.getContentType().isSingleFrame()) {
					// Only markers from this item's own metadata that also appear in entries are
					// used; an item without metadata contributes none.
					final List<Marker2> relevantMarkers = descriptiveMetaData == null ? Collections.emptyList() :
							descriptiveMetaData
									.getMarkers()
									.stream()
									.filter(m -> entries.contains(m))
									.collect(Collectors.toList());
					for (Marker2 relevantMarker : relevantMarkers) {
						if (Thread.currentThread().isInterrupted()) {
							cancelled = true;
							break;
						}
						// This is zero unless the video track has a fixed frame rate; then the
						// frame-rate time base is subtracted from the marker end.
						RationalTime frameDuration = RationalTime.ZERO;
						if(mediaFile != null) {
							final VideoTrack videoTrack = mediaFile.getVideoTrack();
							if (videoTrack != null) {
								if (videoTrack.isFixedFrameRate()) {
									frameDuration = videoTrack.getFrameRate().getTimeBase();
								}
							}
						}
						// A zero-duration marker gives one time, its timestamp; any other marker
						// gives its start and its end less one frame. For example, a marker ending
						// at 15 s on a fixed-rate track with a time base of 1/25 s gets an end
						// time of 14.96 s.
						RationalTime[] times = relevantMarker.getDuration().equals(RationalTime.ZERO) ?
								new RationalTime[] { relevantMarker.getTimestamp() } :
								new RationalTime[] { relevantMarker.getTimestamp(), relevantMarker.getEnd().minus(frameDuration) };

						MediaBuffer startKeyFrame = null;
						MediaBuffer endKeyFrame = null;
						Dimension2 keyFrameSize = null;
						// With skipsThumbnail, frames use the video track's display size, which is
						// only known when requiresContent opened the media file; otherwise the
						// options' thumbnail size applies, and a null size extracts nothing.
						if (options.skipsThumbnail()) {
							if(mediaFile != null && mediaFile.getVideoTrack() != null) {
								keyFrameSize = mediaFile.getVideoTrack().getDisplaySize();
							}
						} else {
							keyFrameSize = options.getThumbnailSize();
						}
						// Frames are extracted only for content types that support LUTs; markers
						// of other types still reach onKeyFrame, with both frames null.
						if (keyFrameSize != null && it.getContentType().supportsLuts()) {
							List<MediaCacheManager.ExtractedFrame> frames = new ArrayList<>();
							try {
								final ThumbnailOptions.ThumbnailOptionsBuilder thumbnailOptionsBuilder =
										ThumbnailOptions.builder()
												.setDimension(keyFrameSize)
												.setScalingStrategy(options.getScalingStrategy())
												.addTimeValues(times)
												.setRotationPolicy(options.getRotationPolicy())
										.setEnabled(options.extractsKeyFrames());
								// Each LUT found for the source is set on the builder; a camera or
								// creative LUT that is not found simply leaves that target unset.
								if (lutProvider != null) {
									lutProvider.findLutForSource(LutManager.LutCategory.CAMERA_LUTS, cameraLut, it).ifPresent(thumbnailOptionsBuilder::setPrimaryTarget);
									lutProvider.findLutForSource(LutManager.LutCategory.CREATIVE_LUTS, creativeLut, it).ifPresent(thumbnailOptionsBuilder::setSecondaryTarget);
								}
								final ThumbnailOptions thumbnailOptions = thumbnailOptionsBuilder.build();
								frames = reader.extractKeyframes(it, thumbnailOptions);
							} catch (Exception e) {
								// An extraction failure is only logged, so frames stays empty and
								// the listener receives null frames.
								logger.warn("Failed to extract key frames for item {}", it, e);
							}
							// The first extracted frame is the start and the second is the end; a
							// zero-duration marker asks for one time only, so endKeyFrame stays
							// null.
							if (frames.size() > 0) {
								startKeyFrame = frames.get(0).getThumbnail();
							}
							if (frames.size() > 1) {
								endKeyFrame = frames.get(1).getThumbnail();
							}
						}
						try {
							// Both frames are released after the listener returns, even when it
							// throws.
							listener.onKeyFrame(relevantMarker, startKeyFrame, endKeyFrame);
						} finally {
							if (startKeyFrame != null) {
								startKeyFrame.release();
							}
							if (endKeyFrame != null) {
								endKeyFrame.release();
							}
						}
						// The observer hears of a marker only after onKeyFrame has returned
						// normally.
						observer.onEntryProcessed(relevantMarker);
					}
				}

				// The observer and then the listener are told the item is done, and this also
				// happens after an interrupted marker loop.
				observer.onItemProcessed(it);
				listener.onItemProcessed();
			}
		} catch (Exception e) {
			// Any failure inside the loop ends the run here, so neither onCancel nor getResult is
			// called.
			throw new ProcessingException("Error processing "+items, e);
		}

		try {
			if (cancelled) {
				listener.onCancel();
			} else {
				// The listener's result is computed but discarded; process always returns null.
				listener.getResult();
			}
		} catch (Exception e) {
			throw new ProcessingException("Error invoking " + (cancelled? "onCancel" : "onEnd") + " while processing " + items, e);
		}

		return null;
	}

	private List<Marker2> collectEntries(Entry item, ProcessingListener.ProcessingOptions options) {
		final DescriptiveMetaData descriptiveMetaData = metaDataReader.getMetadata((ChannelSource) item);
		if (descriptiveMetaData != null) {
			// When the options request no key frames, the always-false predicate selects no
			// markers and entries stays empty; with the default filter, only markers of type
			// default are picked.
			return descriptiveMetaData.findMarkers(options.requiresThumbnail() ? options.getEntryFilter() : (m -> false));
		}
		return Collections.emptyList();
	}

	@Override
	public Object call() throws ProcessingException {
		// Lets the task run through an executor; the value returned is always null.
		return process();
	}
}
