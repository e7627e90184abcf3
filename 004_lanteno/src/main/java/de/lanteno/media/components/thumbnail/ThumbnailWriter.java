/*
 * Writes one image file per key frame of the video being processed, along with descriptive
 * metadata carrying the marker's title and description. onVideo remembers the current file.
 * onKeyFrame builds an output spec from that file and the marker, creates the output through the
 * settings' factory, prepares it, writes the first frame and the metadata, commits the folder and
 * passes the output to the consumer. onItemDone forgets the file again, so key frames arriving
 * while no video is current are skipped.
 */
package de.lanteno.media.components.thumbnail;

import com.google.common.base.Preconditions;

import de.lanteno.core.MediaException;
import de.lanteno.content.RegularFile;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.codec.ContainerFormat;
import de.lanteno.media.components.ItemSpec;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.cache.Marker;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.cache.MetaDataCache;
import de.lanteno.media.components.processing.processors.ProcessorBase;
import de.lanteno.media.components.processing.VideoRecord;
import de.lanteno.media.components.index.IndexControl;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates thumbnails from video.
 */
public class ThumbnailWriter extends ProcessorBase<ThumbnailSettings> {
    private Logger logger = LoggerFactory.getLogger(getClass());


    private static final String TITLE_KEY = "title";
    private static final String MARKER_ID_KEY = "markerID";

    /**
     * Set only by onVideo and cleared by onItemDone, so only video files get thumbnails.
     */
    private RegularFile currentItem = null;

    /**
     * Increases with every key frame handled across the whole run and is never reset per file; for
     * example, two markers on each of two videos get indexes 0 to 3.
     */
    private int itemIndex = 0;


    private final MetaDataCache writer;
    private final IndexControl itemManager;
    private final DescriptiveMetadataStore metadataWriter;


    @Inject
    public ThumbnailWriter(final MetaDataCache writer,
                           final IndexControl itemManager,
                           final DescriptiveMetadataStore metadataWriter) {
        this.writer = writer;
        this.itemManager = itemManager;
        this.metadataWriter = metadataWriter;
    }


    @Override
    public void onStart(List<RegularFile> inputs, final List<Marker> keyFrames) {
        Preconditions.checkNotNull(getSettings().getItemFactory(), "File name handling cannot be null.");
        Preconditions.checkNotNull(getSettings().getItemConsumer(), "File publish option cannot be null.");
    }


    @Override
    public void onVideo(final VideoRecord video) {
        this.currentItem = video.getItem();
    }


    @Override
    public void onKeyFrame(final Marker marker, final MediaBuffer first, final MediaBuffer second) {

        // Checked before the current-item test, so a null first frame fails with
        // NullPointerException even for files that would be skipped.
        Preconditions.checkNotNull(first, "start image cannot be null.");

        if (this.currentItem == null) {
            return;
        }

        final ItemSpec spec = ItemSpec.of(this.currentItem, marker.getPrimary())
                .withSecondary(marker.getSecondary())
                .with(TITLE_KEY, marker.getTitle())
                .with(MARKER_ID_KEY, marker.getMarkerId())
                .build();

        // The index is taken before writing, so a failed write still uses it up.
        final RegularFile output = getSettings().getItemFactory().apply(spec, itemIndex++);

        try {
            if (!output.canWrite()) {
                throw new IOException("cannot write to item " + output);
            }

            itemManager.prepare(output);

            logger.debug("saving image to item {}", output);

            // The container format follows the output's MIME type.
            writer.writeImage(first, ContainerFormat.fromMimeType(output.getMimeType()), getSettings().getOffset(), output);

            final DescriptiveMetaData itemMetaData = new DescriptiveMetaData();
            itemMetaData.setTitle(marker.getTitle());
            itemMetaData.setDescription(marker.getDescription());

            metadataWriter.writeMetadata(output, itemMetaData);

            // The folder is committed only after both the image and the metadata have been
            // written; a failure before this point leaves it uncommitted.
            itemManager.commit(itemManager.getFolder(output));

            getSettings().getItemConsumer().accept(output);

        } catch (IOException e) {
            // IO failures become an unchecked MediaException, which the processing task wraps and
            // which ends the run.
            throw new MediaException(e);
        }


    }


    @Override
    public void onItemDone() {
        this.currentItem = null;
    }

}
