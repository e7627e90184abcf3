/*
 * Runs one processor over a list of media files and drives its callbacks in a fixed order. execute
 * reads the options once, collects key-frame markers when none were supplied, and calls onStart.
 * For each file it then resolves a playable item, reads its descriptive metadata, builds a video
 * or picture record with optional container data and thumbnail, and hands it to the matching
 * callback. For moving media that needs key frames, it extracts up to two frames per matching
 * marker and calls onKeyFrame, then notifies the listener and calls onItemDone. Finally it calls
 * getResult, or onCancel after a thread interrupt, and wraps failures in ProcessingException.
 */
package de.lanteno.media.components.processing;

import com.google.common.base.Preconditions;

import de.lanteno.core.MediaInput;
import de.lanteno.content.RegularFile;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.av.ImageSizes;
import de.lanteno.media.av.ScalingStrategy;
import de.lanteno.media.av.container.AvMetadataHolder;
import de.lanteno.media.av.container.MediaStream;
import de.lanteno.media.av.container.VideoStreamHolder;
import de.lanteno.media.av.metadata.AvMetadata;
import de.lanteno.media.components.lut.LutKind;
import de.lanteno.media.components.lut.LutSelection;
import de.lanteno.media.components.lut.StartupLauncher;
import de.lanteno.media.components.metadata.DescriptiveMetaData;
import de.lanteno.media.components.processing.KeyFrameRequest;
import de.lanteno.media.components.processing.KeyFrameRequestBuilder;
import de.lanteno.media.components.processing.KeyFrameResult;
import de.lanteno.media.components.cache.Marker;
import de.lanteno.media.components.metadata.DescriptiveMetadataStore;
import de.lanteno.media.components.cache.MetaDataCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.inject.Inject;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessingTask implements Callable {


    /**
     * Starts as a listener whose callbacks do nothing; setListener replaces it, and it is called
     * after each frame and each file.
     */
    private TaskListener listener = new TaskDefaultListener(this);


    /**
     * Supplies the playable item, the thumbnails and the key-frame extraction.
     */
    private final MetaDataCache normalizer;
    /**
     * Read once per file in findFrames and again per file in the main loop.
     */
    private final DescriptiveMetadataStore metadataReader;

    // Set via builder
    private StartupLauncher lutProvider;

    /**
     * Both selections are resolved only when a LUT provider has been set; with no provider they
     * are ignored.
     */
    private LutSelection cameraLut;

    private LutSelection creativeLut;

    private Processor processor;

    /**
     * Must be non-null before execute; otherwise the loop fails and the run ends in
     * ProcessingException.
     */
    private List<RegularFile> items;

    /**
     * Markers to extract; if this is null or empty when execute runs, it is replaced by the
     * markers found in the files.
     */
    private List<Marker> frames;


    /**
     * Set when the thread is interrupted; it decides between onCancel and getResult at the end.
     */
    private boolean cancelled = false;


    private Logger logger = LoggerFactory.getLogger(ProcessingTask.class);


    @Inject
    public ProcessingTask(final MetaDataCache normalizer,
                          final DescriptiveMetadataStore metadataReader) {

        this.normalizer = normalizer;
        this.metadataReader = metadataReader;
    }


    public void setListener(final TaskListener listener) {
        this.listener = listener;
    }


    public void setProcessor(final Processor processor) {
        this.processor = processor;
    }


    public void setItems(final List<RegularFile> items) {
        this.items = items;
    }


    public void setFrames(final List<Marker> frames) {
        this.frames = frames;
    }


    public void setLutProvider(final StartupLauncher lutProvider) {
        this.lutProvider = lutProvider;
    }


    public void setCameraLut(final LutSelection cameraLut) {
        this.cameraLut = cameraLut;
    }


    public void setCreativeLut(final LutSelection creativeLut) {
        this.creativeLut = creativeLut;
    }


    /**
     * Returns the markers in one file's descriptive metadata that pass the options' frame filter,
     * or an empty list when the file has no descriptive metadata.
     */
    private List<Marker> findFrames(final RegularFile input, final ProcessingOptions options) {

        final DescriptiveMetaData descriptiveMetaData = metadataReader.readDescriptiveMetadata((MediaInput) input);

        if (descriptiveMetaData != null) {
            // When key frames are not needed, the predicate rejects every marker, so nothing is
            // collected.
            return descriptiveMetaData.filterMarkers(options.needsKeyFrames() ?
                    options.getFrameFilter()
                    :
                    foo -> false
            );
        }
        return Collections.emptyList();

    }


    /**
     * SneakyThrows lets the checked ProcessingException escape even though the method declares
     * none; the method always returns null.
     */
    @SneakyThrows
    public Void execute() {
        // This check sits outside the try, so a missing processor surfaces as
        // IllegalStateException rather than ProcessingException, before onStart.
        Preconditions.checkState(this.processor != null,"Called with no processor set");

        try {
            // The options are created once and used for every file in the run.
            final ProcessingOptions options = processor.createOptions();

            // Example: for two files and no supplied frames, the filtered markers of both files
            // are joined, in file order, into a new list. A non-empty supplied list is used as it
            // is.
            if (frames == null || frames.isEmpty()) {
                frames = new ArrayList<>();
                for (final RegularFile input : items) {
                    frames.addAll(findFrames(input, options));
                }
            }

            processor.onStart(items, frames);

            // Kept outside the loop because the key-frame step after the switch reads metaData;
            // the video and audio branches each reset it before use.
            AvMetadataHolder metaData = null;
            VideoStreamHolder format = null;

            for (RegularFile item : items) {
                // isInterrupted does not clear the flag, so an interrupt seen in the frame loop
                // below is seen again here on the next file and ends the run.
                if (Thread.currentThread().isInterrupted()) {
                    cancelled = true;
                    break;
                }

                // From here on the resolved item replaces the original, including in the records,
                // the key-frame request and the listener call.
                if (options.needsNormalization()) {
                    item = normalizer.resolvePlayableItem(item);
                }

                // This may be null; records then carry no descriptive metadata, and no key frames
                // are taken for the file.
                final DescriptiveMetaData metaData2 = metadataReader.readDescriptiveMetadata((MediaInput) item);
                MediaBuffer thumbnail = null;

                // A null fallback format means no thumbnail is made for video or images.
                final ImageSizes fallbackFormat = options.getFallbackFormat();

                logger.debug("Extracting meta data for {}", item);
                switch(item.getMediaKind().getContentType()) {

                    case VIDEO:

                        metaData = null;

                        // A failed container lookup is only logged. The record then carries null
                        // container data, and key-frame sizes cannot come from the container.
                        if (options.needsContainer()) {
                            try {
                                metaData = item.getAs(AvMetadataHolder.class);
                            } catch (Exception e) {
                                logger.warn("Failed to retrieve AVContainer for item {}. {}", item, e);
                            }
                        }


                        // The thumbnail is scaled to fit the fallback width and height while
                        // keeping its aspect ratio; a failure leaves it null.
                        if (fallbackFormat != null) {
                            try {
                                thumbnail = normalizer.getThumbnail(
                                        item, fallbackFormat.getWidth(),
                                        fallbackFormat.getHeight(),
                                        ScalingStrategy.BOXFIT_KEEP_ASPECT_RATIO);
                            } catch (Exception e) {
                                logger.warn("Failed to extract thumbnail for item {}", item, e);
                            }
                        }


                        // The extraction-error slot is always null in the records built here.
                        final VideoRecord video =
                                new VideoRecord(item, metaData, null, metaData2, thumbnail);

                        try {
                            processor.onVideo(video);
                        } finally {

                            // The thumbnail is released in finally even when the callback throws,
                            // so a processor must copy it if it needs it after onVideo returns.
                            if (thumbnail != null) {
                                thumbnail.release();
                                thumbnail = null;
                            }
                        }
                        break;

                    case AUDIO:
                        metaData = null;

                        if (options.needsContainer()) {
                            try {
                                metaData = item.getAs(AvMetadataHolder.class);
                            } catch (Exception e) {
                                logger.warn("Failed to retrieve AVContainer for item {}. {}", item, e);
                            }
                        }


                        // No thumbnail is made for audio, so the record's thumbnail is the null
                        // set above.
                        final VideoRecord audio =
                                new VideoRecord(item, metaData, null, metaData2, thumbnail);

                        processor.onAudio(audio);
                        break;

                    case IMAGE:
                        format = null;

                        // Images use the stream holder as their container data, and failures are
                        // only logged.
                        if (options.needsContainer()) {
                            try {
                                format = item.getAs(VideoStreamHolder.class);
                            } catch (Exception e) {
                                logger.warn("Failed to retrieve PictureContainer for item {}. {}", item, e);
                            }
                        }

                        if (fallbackFormat != null) {
                            try {
                                thumbnail = normalizer.getThumbnail(
                                        item, fallbackFormat.getWidth(),
                                        fallbackFormat.getHeight(),
                                        ScalingStrategy.BOXFIT_KEEP_ASPECT_RATIO);
                            } catch (Exception e) {
                                logger.warn("Failed to extract thumbnail for item {}", item, e);
                            }
                        }

                        final PictureRecord image =
                                new PictureRecord(item, format, null, metaData2, thumbnail);

                        // The same release rule applies as for video: the thumbnail is invalid
                        // once onImage returns.
                        try {
                            processor.onImage(image);
                        } finally {

                            if (thumbnail != null) {
                                thumbnail.release();
                                thumbnail = null;
                            }
                        }

                        break;

                    default:
                        // Thrown inside the outer try, so it is wrapped in ProcessingException and
                        // no later file is processed.
                        throw new IllegalStateException(
                                "Illegal content type " + item.getMediaKind() + ", item was " + item);

                }

                // Only non-still media get key frames, and only when the options ask for them.
                if (options.needsKeyFrames() && !item.getMediaKind().isStill()) {

                    // Keeps this file's markers that also appear in the run's frame list, compared
                    // with equals; for example, markers A, B, C with frames [B, X] give [B].
                    final List<Marker> itemFrames = metaData2 != null ?
                            metaData2.getMarkers().stream()
                                    .filter(frames::contains)
                                    .collect(Collectors.toList())
                            :
                            Collections.emptyList();

                    for (final Marker marker : itemFrames) {
                        // Breaks only the frame loop; the file is still reported done, and the
                        // outer check ends the run.
                        if (Thread.currentThread().isInterrupted()) {
                            cancelled = true;
                            break;
                        }

                        MediaBuffer first = null;
                        MediaBuffer second = null;

                        // The metadata kind of the container's stream, or NONE when there is no
                        // container, stream or stream metadata; it is used only to resolve the
                        // marker's secondary kind.
                        AvMetadata noContainerKind = AvMetadata.NONE;
                        if (metaData != null) {
                            final MediaStream stream = metaData.getStream();
                            if (stream != null && stream.hasMetadata()) {
                                noContainerKind = stream.getMetadataHolder().getKind();
                            }
                        }


                        // One requested kind when the secondary is NONE; otherwise two, the
                        // primary and the secondary resolved against the container kind.
                        final  AvMetadata metaKinds[] =
                                (marker.getSecondary().equals(AvMetadata.NONE)) ?
                                new AvMetadata[]{marker.getPrimary()}
                                :
                               new AvMetadata[]{marker.getPrimary(), marker.getResolver().resolve(noContainerKind)};


                        // Obtain reference size for marker frame.
                        ImageSizes sizes = null;
                        // With isFromContainer, the frame size comes from the container stream and
                        // stays null without one; otherwise it is the options' fixed format.
                        if (options.isFromContainer()) {
                            // Proceed only if we have an container to become the frame size from...
                            if (metaData != null && metaData.getStream() != null) {
                                sizes = metaData.getStream().getSizes();
                            }
                        } else {
                            sizes = options.getFormat();
                        }

                        // With no size, or a media kind that does not support key frames, no
                        // extraction happens and onKeyFrame receives two null buffers.
                        if (sizes != null && item.getMediaKind().supportsKeyFrames()) {

                            List<KeyFrameResult> out = new ArrayList<>();
                            try {
                                final KeyFrameRequestBuilder keyFrameRequestBuilder = KeyFrameRequest.builder()
                                        .withSize(sizes)
                                        .withScaling(options.getScaling())
                                        .withMetadata(metaKinds)
                                        .withRotation(options.getRotation())
                                        .withPreview(options.isPreviewEnabled())
                                        ;

                                // Add LUTS
                                if (lutProvider != null) {
                                    // Each LUT is set only when the provider resolves a value for
                                    // this item; an empty result leaves the request without it.
                                    lutProvider.resolve(LutKind.CAMERA_LUTS, cameraLut, item)
                                            .ifPresent(keyFrameRequestBuilder::setCameraLut);

                                    lutProvider.resolve(LutKind.CREATIVE_LUTS, creativeLut, item)
                                            .ifPresent(keyFrameRequestBuilder::setCreativeLut);
                                }

                                // Extract frames
                                out = normalizer.extractKeyframes(item, keyFrameRequestBuilder.build());
                            } catch (Exception e) {
                                // The failure is logged and out stays the empty list, so both
                                // frames remain null.
                                logger.warn("Failed to extract key frames for item {}", item, e);
                            }

                            // Only the first two results are passed on.
                            if (out.size() > 0) {
                                first = out.get(0).getFrame();
                            }
                            if (out.size() > 1) {
                                second = out.get(1).getFrame();
                            }

                        }

                        try {
                            processor.onKeyFrame(marker, first, second);
                        } finally {
                            // Both buffers are released after onKeyFrame, even on exceptions, so
                            // processors may not keep them.
                            if (first != null) {
                                first.release();
                                first = null;
                            }
                            if (second != null) {
                                second.release();
                                second = null;
                            }
                        }

                        // Called for every marker, including those where no frame could be
                        // extracted.
                        listener.onFrameProcessed(marker);

                    }
                }

                listener.onItemProcessed(item);
                // onItemDone follows the listener call for each processed file, including one
                // whose frame loop was cut short by an interrupt.
                processor.onItemDone();
            }
        }catch (Exception ee) {
            // Any failure from onStart or the loop, including callback exceptions, ends the run
            // here, and getResult and onCancel are then not called.
            throw new ProcessingException("Error processing " + items, ee);
        }

        try {
            // Exactly one of these ends the run: onCancel after an interrupt, otherwise getResult,
            // whose value is discarded.
            if (cancelled) {
                processor.onCancel();
            } else {
                processor.getResult();
            }
        }catch (Exception ee) {
            // The message refers to getResult as onEnd.
            throw new ProcessingException("Error invoking " + ( cancelled ? "onCancel" : "onEnd") +
                    " while processing " + items, ee);
        }

        return null;
    }


    /**
     * Runs execute; the result is always null.
     */
    @Override
    public Object call() {
        return execute();
    }


}
