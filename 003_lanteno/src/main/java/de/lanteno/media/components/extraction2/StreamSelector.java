package de.lanteno.media.components.extraction2;

import de.lanteno.ffmpeg.buffer.BufferAllocator;
import de.lanteno.content.Entry;
import de.lanteno.file.FileHelper;
import de.lanteno.file.FileUtils;
import de.lanteno.imageio.RawImageSource;
import de.lanteno.logging.ObjectLabels;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.Rotation;
import de.lanteno.media.av.ScaleMode;
import de.lanteno.media.av.pipeline.FilterDescriptor;
import de.lanteno.media.av.pipeline.PipelineNode;
import de.lanteno.media.av.pipeline.PipelineStreams;
import de.lanteno.media.av.streams.VideoStream;
import de.lanteno.media.components.SeekPointFinder;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chooses which video track to decode and the size its frames are scaled to.
 */
public class StreamSelector {

    private static final Logger LOGGER = LoggerFactory.getLogger(StreamSelector.class);

    /**
     * Orients the requested size for the track, then fits it to the track's storage size using the
     * given strategy.
     */
    static Dimension2 computeTargetSize(
            @Nonnull VideoStream track,
            @Nonnull Dimension2 requestedSize,
            @Nonnull ScaleMode strategy
    ) {
        var orientedSize = rotateForOrientation(requestedSize, track.getRotationAngle());
        return scaleToFit(Dimension2.of(track.getWidth(), track.getHeight()), orientedSize, strategy);
    }

    /**
     * A 90 or 270 degree value swaps width and height, so 240x135 becomes 135x240. Any other value
     * returns the size unchanged.
     */
    static Dimension2 rotateForOrientation(@Nonnull Dimension2 size, float rotation) {
        if (Set.of(Rotation.ROTATE_90.getDegrees(), Rotation.ROTATE_270.getDegrees()).contains(rotation)) {
            return Dimension2.of(size.getHeight(), size.getWidth());
        }
        return size;
    }

    /**
     * Scales the target size to fit the source size according to the specified strategy.
     *
     * @param source the source dimension used as the base for fitting
     * @param target the target dimension to be scaled or adjusted
     * @param strategy the scaling strategy to apply; supported strategies are EXACT, BOXFIT_KEEP_ASPECT_RATIO, and BOXFIT_ZOOM
     * @return the adjusted dimension after applying the specified scaling strategy
     * @throws UnsupportedOperationException if the specified scaling strategy is not implemented
     */
    private static Dimension2 scaleToFit(@Nonnull Dimension2 source, @Nonnull Dimension2 target, @Nonnull ScaleMode strategy) {
        return switch (strategy) {
            case EXACT -> target;
            // The result never exceeds the source in either dimension. If the fitted size is
            // larger, the source size itself is used.
            case BOXFIT_KEEP_ASPECT_RATIO -> {
                var fitSize = target.shrinkToAspectRatio(source.getAspectRatio());
                // fit size does not make sense when it is larger than original
                if (fitSize.getWidth() <= source.getWidth() && fitSize.getHeight() <= source.getHeight()) {
                    yield fitSize;
                } else {
                    yield source;
                }
            }
            // Unlike the keep-aspect case, this result is not capped at the source size.
            case BOXFIT_ZOOM -> target.growToAspectRatio(source.getAspectRatio());
            default -> throw new UnsupportedOperationException("Scaling strategy " + strategy + " not yet implemented");
        };
    }

    /**
     * Creates a source element corresponding to the provided entry.
     * For supported items, additional processing may be performed (e.g., for image types).
     *
     * @param entry the file item containing details used to determine the content type and construct the source
     * @return the created source element
     * @throws IllegalArgumentException if the content type of the file item is not supported
     */
    @Nonnull
    public static PipelineStreams createSource(@Nonnull Entry entry) {
        // Video and audio sources come from SeekPointFinder. Images get a reader with the shared
        // BufferAllocator set as its previous element.
        var category = entry.getMimeType().getCategory();
        return switch (category) {
            case VIDEO, AUDIO -> SeekPointFinder.createSource(entry);
            case IMAGE -> {
                var reader = RawImageSource.create(FileUtils.toContent(FileHelper.contentToFile(entry)));
                reader.previousElement().setValue(BufferAllocator.getInstance());
                yield reader;
            }
            default -> throw new IllegalArgumentException(
                    String.format("Content type category [%s] of item [%s] not supported", category, ObjectLabels.label(entry)));
        };
    }

    /**
     * FilterDescriptor is tested before PipelineNode, so an object that is both is treated as a
     * FilterDescriptor. Any other type throws.
     */
    @Nullable
    public static VideoStream selectStream(@Nonnull PipelineStreams source, @Nonnull ExtractionConfig config) {
        if (source instanceof FilterDescriptor elem) {
            return selectPreviewOrFull(elem, config);
        }

        if (source instanceof PipelineNode pipeline) {
            return fullStreamOf(pipeline);
        }

        throw new IllegalArgumentException(String.format("Source [%s] not supported", source.getClass()));
    }

    /**
     * Extracts the full video stream from the given pipeline source.
     *
     * @param src the source pipeline which is used to retrieve the primary stream.
     * @return the full video stream extracted from the given pipeline source.
     */
    private static VideoStream fullStreamOf(@Nonnull PipelineNode src) {
        return src.getDescriptor().getMainVideoStream();
    }

    /**
     * Selects either a preview or the full video track from the given source element based on the provided configuration.
     *
     * @param src the source element containing video track data
     * @param config the extraction configuration that determines the preferred resolution scaling
     * @return the video track that best matches the desired resolution, either the preview or the full video track
     */
    private static VideoStream selectPreviewOrFull(@Nonnull FilterDescriptor src, @Nonnull ExtractionConfig config) {
        var fio = src.getDescriptor();
        var preview = fio.getSecond();
        var full = fio.getFirst();
        // Without an alternate track, the main track is always used.
        if (preview == null) {
            LOGGER.debug("No preview picture stream, using full picture stream: {}", full);
            return full;
        }

        // The target is computed for the main track, because that is the track the requested size
        // is fitted to.
        var fullSize = computeTargetSize(full, config.getTargetDimension(), config.getScalingStrategy());
        var previewSize = rotateForOrientation(Dimension2.of(preview.getWidth(), preview.getHeight()), preview.getRotationAngle());

        // The preview is used only when it is at least as large as the target in both dimensions.
        // Equal sizes count as large enough.
        if (fullSize.getWidth() <= previewSize.getWidth() && fullSize.getHeight() <= previewSize.getHeight()) {
            LOGGER.debug("Using preview picture stream: {}", preview);
            return preview;
        }

        LOGGER.debug("Preview stream too small, using full picture stream: {}", full);
        return full;
    }
}
