/*
 * Analyses one file inside the runner's pool. It first resolves the file to its playable form and
 * skips empty files. Then, depending on the options, it waits for a thumbnail, queues the file for
 * technical-metadata scanning, loads audio, video or image metadata into the cache, and requests
 * keyframes for videos. A failure in one optional step is logged and the next step still runs.
 * Only a failure to read the content type ends the method early. The progress callback runs once
 * when the file is skipped as empty or when all steps are done, and the shared cancel check is
 * consulted at the start and again by the keyframe callback.
 */
package de.lanteno.media.components.analysis;


import de.lanteno.media.components.metadata.preanalyze.PreAnalyzeService;
import de.lanteno.items.MediaContent;
import de.lanteno.content.RegularFile;
import de.lanteno.logging.LogFormatter;
import de.lanteno.media.av.ImageSizes;
import de.lanteno.media.av.ScalingStrategy;
import de.lanteno.media.av.keyframes.AvMetadata;
import de.lanteno.media.av.metadata.AvMetadataHolder;
import de.lanteno.media.av.metadata.MediaStream;
import de.lanteno.media.av.metadata.VideoStreamHolder;
import de.lanteno.media.components.cache.KeyframeRequest;
import de.lanteno.media.components.cache.KeyframeSupport;
import de.lanteno.media.components.cache.MetaDataCache;
import de.lanteno.media.components.mm.ImportPriority;
import de.lanteno.media.components.index.MetadataType;
import de.lanteno.media.components.index.IndexControl;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ItemAnalysisTask implements Callable {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private final RegularFile item;
    /**
     * Package-private so that KeyFrameCallback can poll the same cancel check during extraction.
     */
    final Supplier<Boolean> cancelRequested;
    private final Runnable onDone;

    private final AnalysisOptions options;
    private final MetaDataCache store;
    private final IndexControl jobs;

    public ItemAnalysisTask(RegularFile item, Supplier<Boolean> cancelRequested, Runnable onDone, AnalysisOptions options, MetaDataCache store, IndexControl jobs) {
        this.item = item;
        this.cancelRequested = cancelRequested;
        this.onDone = onDone;
        this.options = options;
        this.store = store;
        this.jobs = jobs;
    }

    public Boolean analyze() {
        // Checked only once before any work begins; a cancel arriving later is seen only by the
        // keyframe callback.
        if(cancelRequested.get()) {
            return false;
        }
        // Every later step works on this resolved file, except the metadata load for the source
        // file below.
        RegularFile playable = store.resolvePlayableItem(item);

        MediaContent contentType;

        try {
            // A zero-byte file counts as done for progress but returns false; if the size cannot
            // be read, the error is logged and analysis goes on.
            if(playable.getSize() == 0) {
                log.warn("ignoring zero byte file {}", LogFormatter.describe(playable));
                onDone.run();
                return false;
            }
        } catch (IOException e) {
            log.warn("Failed to obtain item size for item {}", LogFormatter.describe(playable), e);
        }

        if(options.isComputeThumbnails() && store.supportsThumbnails(playable)) {
            try {
                // await() blocks this worker until the thumbnail is produced or fails, so
                // thumbnail time counts toward this file's processing time.
                store.getThumbnail(playable, options.getThumbnailDimension().getWidth(), options.getThumbnailDimension().getHeight(), ScalingStrategy.BOXFIT_KEEP_ASPECT_RATIO).await();
            } catch (Exception e) {
                log.warn("failed to extract thumbnail from {}", LogFormatter.describe(playable), e);
            }
        }

        // Queues the file for background scanning at normal priority; this runs in addition to the
        // direct metadata load further down.
        if(options.isExtractTechnicalMetadata()) {
            // then queue it for scanning...
            jobs.forVolume(playable.getVolumeId())
                    .enqueue(playable.getId(),
                            ImportPriority.NORMAL,
                            20,
                            PreAnalyzeService.class,
                            MetadataType.TECHNICAL_METADATA);
        }


        try {
            // The remaining steps branch on the content type, so if it cannot be read they are all
            // skipped.
            contentType = playable.getContentType();
        } catch (IOException e) {
            log.warn("Failed to obtain item type for item {}, cannot obtain metadata or key frames", LogFormatter.describe(playable), e);
            return false;
        }

        if(options.isExtractTechnicalMetadata()) {
            try {

                if(contentType.isVideo()||contentType.isAudio())  {
                    // Loads audio/video metadata for the original file first.
                    store.getMetadata(item, AvMetadataHolder.class);

                    // if it was converted, include target metadata
                    if(playable!=item){
                        store.getMetadata(playable, AvMetadataHolder.class);
                    }

                } else if(contentType.isImage()) {
                    // Image metadata is loaded on the file itself through VideoStreamHolder rather
                    // than through the cache.
                    playable.loadMetadata(VideoStreamHolder.class);
                }



            } catch(Exception e) {
                log.warn("failed to extract technical metadata from {}", LogFormatter.describe(playable), e);
            }
        }

        if(options.isExtractKeyframes() && contentType.isVideo() && store.supportsThumbnails(playable)) {
            try {
                // Uses the cached metadata of the playable file, which was loaded above when
                // technical metadata was enabled.
                MediaStream videoStream = store.getMetadata(playable, AvMetadataHolder.class).getVideoStream();

                // decide how many keyframes to extract...
                int numKeyframes;
                // An explicit positive count from the options takes precedence over the grid
                // calculation.
                if(options.getNumKeyframes()> 0) {
                    numKeyframes = options.getNumKeyframes();
                } else {
                    ImageSizes baseSize = KeyframeSupport.fitTarget(options.getKeyframeTarget(), videoStream);
                    // Counts how many base-size frames fit in the grid using integer division: a
                    // 1024x768 grid with a 256x192 base gives 4 * 4 = 16 frames, while a base
                    // wider than the grid gives 0.
                    int divisor = options.getKeyframeGrid().getWidth() / baseSize.getWidth() * (options.getKeyframeGrid().getHeight()/baseSize.getHeight());
                    numKeyframes = divisor;
                }

                AvMetadata[] videoMetadata = KeyframeSupport.keyframePositions(numKeyframes, videoStream);
                KeyFrameCallback callback = new KeyFrameCallback(this);
                // Frames are always requested at 512x512, whatever the target and grid sizes are.
                KeyframeRequest keyFrameRequest = KeyframeRequest.builder()
                       .size(512, 512)
                       .keyframes(videoMetadata)
                       .build();

                // The callback releases each frame as it arrives, so only the caching side effects
                // of extraction remain.
                store.extractKeyframes(playable, keyFrameRequest, callback);

            } catch(Exception e) {
                log.warn("failed to extract key frames from {}", LogFormatter.describe(playable), e);
            }
        }

        // Reached even if thumbnail, metadata or keyframe steps failed, since those failures are
        // only logged.
        onDone.run();
        return true;
    }

    @Override
    public Object call() {
        return analyze();
    }
}
