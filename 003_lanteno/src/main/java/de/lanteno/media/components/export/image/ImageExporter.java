/*
 * Writes the start frame of each marker key frame of a video item to an image entry and publishes
 * that entry. onAVRecord remembers the item being processed. onKeyFrame turns each marker of that
 * item into a SourceItem, lets the options' factory pick the target, writes the image with the
 * marker's title and description, re-indexes the target and hands it to the callback.
 * onItemProcessed then forgets the item. onStart must pass first, since it checks that the factory
 * and the callback are set.
 */
package de.lanteno.media.components.export.image;

import com.google.common.base.Preconditions;

import de.lanteno.content.Entry;
import de.lanteno.content.ResourceException;
import de.lanteno.media.av.Format2;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.index.VolumeService;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.DescriptiveMetadataManager;
import de.lanteno.media.components.metadata.Marker2;
import de.lanteno.media.components.metadata.MediaCacheManager;
import de.lanteno.media.components.sources.MetadataSource;
import de.lanteno.media.components.extraction.ProcessingListener;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageExporter extends MetadataSource<ImageExportOptions> {

	private Logger logger = LoggerFactory.getLogger(this.getClass());

	private static final String TITLE_KEY = "title";
	private static final String MARKER_ID_KEY = "markerID";

	private Entry currentItem = null;
	/**
	 * Starts at 0 and grows by one for each key frame handed to the factory, before anything is
	 * written, so a failed write still uses up its index; for example, the third marker gets index
	 * 2.
	 */
	private int itemIndex = 0;

	private final MediaCacheManager imageWriter;
	private final VolumeService itemStore;
	private final DescriptiveMetadataManager metaDataWriter;

	@Inject
	public ImageExporter(MediaCacheManager imageWriter, VolumeService itemStore,
						 DescriptiveMetadataManager metaDataWriter) {
		this.imageWriter = imageWriter;
		this.itemStore = itemStore;
		this.metaDataWriter = metaDataWriter;
	}

	@Override
	public void onStart(List<Entry> items, List<Marker2> entries) {
		Preconditions.checkNotNull(getExportOptions().getItemFactory(), "File name handling cannot be null.");
		Preconditions.checkNotNull(getExportOptions().getItemCallback(), "File publish option cannot be null.");
	}

	@Override
	public void onAVRecord(ProcessingListener.AVContentRecord record) {
		currentItem = record.getItem();
	}

	@Override
	public void onKeyFrame(Marker2 marker, MediaBuffer start, MediaBuffer end) {
		Preconditions.checkNotNull(start, "start image cannot be null.");
		// Only AV records set currentItem and onItemProcessed clears it, so key frames for items
		// that arrive through other record types are skipped; a null start frame is rejected even
		// then.
		if(currentItem == null) {
			return;
		}

		final SourceItem sourceItem = SourceItem.builder(currentItem, marker.getTimestamp())
				.setClipDuration(marker.getDuration())
				.putAttribute(TITLE_KEY, marker.getTitle())
				.putAttribute(MARKER_ID_KEY, marker.getId())
				.build();
		Entry targetEntry = getExportOptions().getItemFactory().apply(sourceItem, itemIndex++);

		try {
			if (targetEntry.isFile()) {
				// Removes whatever resource already sits at the target, so the new image replaces
				// it instead of meeting an existing one.
				itemStore.deleteResource(targetEntry);
				logger.debug("saving image to item {}", targetEntry);
				imageWriter.writeImageWithQuality(start,
						Format2.forFileExtension(targetEntry.getFileExtension()),
						getExportOptions().getScaleFactor(), targetEntry);

				DescriptiveMetaData metaData = new DescriptiveMetaData();
				metaData.setTitle(marker.getTitle());
				metaData.setDescription(marker.getDescription());
				metaDataWriter.saveMetadata(targetEntry, metaData);
			} else {
				throw new IOException("cannot write to item " + targetEntry);
			}

			itemStore.indexResources(itemStore.listItems(targetEntry));
			// The callback runs only after the image and metadata are saved and the target's
			// listing has been indexed.
			getExportOptions().getItemCallback().accept(targetEntry);
		} catch(IOException e) {
			// Every failure, including a target that is not a file, surfaces as ResourceException,
			// which must be unchecked because onKeyFrame declares no exceptions.
			throw new ResourceException(e);
		}
	}

	@Override
	public void onItemProcessed() {
		currentItem = null;
	}
}
