/*
 * Exports the start image of each marker to a file and attaches the marker's title and description
 * to it as metadata. The options object supplies the file namer, the consumer and the rotation
 * angle. The call order matters. onStart clears the loaded container, onItemsChanged checks that
 * the namer and consumer are set, and onLoaded records the container content. Each later
 * onTrackChanged then names, writes, indexes and hands on one image.
 */
package de.lanteno.media.components.i.b.image;

import de.lanteno.file.FileUtils;
import com.google.common.base.Preconditions;

import de.lanteno.content.RegularFile;
import de.lanteno.content.ResourceException;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.metadata.ContainerResult;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.media.components.metadata.MediaMetadataCache;
import de.lanteno.media.components.export.ExportProvider;
import de.lanteno.media.components.index.IndexControl;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Export component that stores the start image of each marker in a file
 * and records the marker's title and description as its metadata.
 */
public class ImageWriter2 extends ExportProvider<ImageWriteOptions> {
  
  private Logger log = LoggerFactory.getLogger(getClass());

  private static final String TITLE_KEY = "title";

  private static final String MARKER_ID_KEY = "markerID";

  private final MediaMetadataCache writer;

  private final IndexControl itemStore;

  private RegularFile outputItem = null;
  
  /**
   * Running sequence number passed to the namer. onStart does not reset it, so numbering continues
   * across runs on the same instance.
   */
  private int imageCount = 0;

  private final DescriptiveMetadataStore metadataWriter;
  

  @Inject
  public ImageWriter2(MediaMetadataCache writer, IndexControl itemStore, DescriptiveMetadataStore metadataWriter) {
    this.writer = writer;
    this.itemStore = itemStore;
    this.metadataWriter = metadataWriter;
  }

  @Override
  public void onItemsChanged(List<RegularFile> newAssets, List<Marker> markers) {
    // Fails before any marker is handled if the options lack a namer or a consumer, which
    // onTrackChanged calls without null checks.
    Preconditions.checkNotNull(getItem().getItemNamer(), "File name handling cannot be null.");
    Preconditions.checkNotNull(getItem().getItemConsumer(), "File publish option cannot be null.");
  }

  @Override
  public void onLoaded(ContainerResult item) {
    this.outputItem = item.getContent();
  }

  @Override
  public void onTrackChanged(Marker marker, MediaBuffer image, MediaBuffer endImage) {
    Preconditions.checkNotNull(image, "start image cannot be null.");
    // Markers that arrive before onLoaded, or after onStart, are dropped without any output.
    if (outputItem == null) {
      return;
    }
    SourceItem sourceItem = SourceItem.builder(outputItem, marker.getTimestamp())
        .setClipDuration(marker.getDuration())
        .putAttribute(TITLE_KEY, marker.getTitle())
        .putAttribute(MARKER_ID_KEY, marker.getMarkerId())
        .build();

    // Post-increment, so the first image is named with 0, the second with 1, and so on.
    RegularFile resource = getItem().getItemNamer().apply(sourceItem, imageCount++); 
    try {
      // Writes only when resource.canWrite() is true. Otherwise the IOException is wrapped in
      // ResourceException, like any write failure.
      if (!resource.canWrite()) {
        throw new IOException("cannot write to item " + resource);
      }
      // Drops the target's index entry before the file is rewritten. Metadata is read back and
      // added again after the write.
      itemStore.removeItem(resource);
      log.debug("saving image to item {}", resource);
      // The extension of the name chosen by the namer decides the container format, so the namer
      // controls the image type.
      writer.writeScaledImage(image, ContainerFormat.forExtension(FileUtils.getExtension(resource.getName())), getItem().getRotationAngle(), resource);
      
      DescriptiveMetaData m = new DescriptiveMetaData();
      m.setTitle(marker.getTitle());
      m.setDescription(marker.getDescription());
      metadataWriter.saveMetadataForContext(resource, m);

      // Reads the metadata back from the written file so the index reflects the new image and its
      // saved description.
      itemStore.addMetadata(itemStore.getMetadata(resource));
      getItem().getItemConsumer().accept(resource);
    } catch (IOException e) {
      // The method declares no checked exceptions, so every write failure leaves as
      // ResourceException and the consumer is not called.
      throw new ResourceException(e);
    }
  }

  @Override
  public void onStart() {
    outputItem = null;
  }
  
}
