package de.lanteno.media.components.extraction;

import de.lanteno.ffmpeg.memory.AvBufferAllocator;
import de.lanteno.imageio.ImageMediaSource;
import de.lanteno.item.ClientContext;
import de.lanteno.item.MediaItem;
import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.RotationPolicy;
import de.lanteno.media.av.ScalingStrategy;
import de.lanteno.media.av.pipeline.MediaSource;
import de.lanteno.media.av.pipeline.PipelineNode;
import de.lanteno.media.av.pipeline.PreviewSource;
import de.lanteno.media.av.stream.PictureStream;
import de.lanteno.media.av.stream.PictureStreams;
import de.lanteno.media.components.AvMediaSource;
import de.lanteno.util.Descriptions;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Selects the best stream for frame extraction.
 *
 * <p>Handles both preview-capable sources ({@link PreviewSource}) and direct decode
 * sources ({@link PipelineNode}).
 */
public class ExtractionStreamSelector {

    private static final Logger log = LoggerFactory.getLogger(de.lanteno.media.components.extraction.ExtractionStreamSelector.class);

    /**
     * Computes the target dimension after applying rotation and scaling strategy.
     */
    static Dimension2 computeTargetDimension(@Nonnull PictureStream stream,
                                             @Nonnull Dimension2 requested,
                                             @Nonnull ScalingStrategy scalingStrategy) {
        // The request is swapped for 90 or 270 degree streams first. A 240x135 request is then
        // fitted as 135x240 against the stream's stored size.
        Dimension2 rotated = applyRotation(requested, stream.getRotation());
        return fitDimension(stream.getDimension(), rotated, scalingStrategy);
    }

    /**
     * Applies rotation to a dimension.
     */
    static Dimension2 applyRotation(@Nonnull Dimension2 dimension, float rotation) {
        // Only the exact 90 and 270 angles swap. Other values, such as 180 or -90, leave the
        // dimension unchanged.
        if (Set.of(RotationPolicy.ROTATE_90.getAngle(), RotationPolicy.ROTATE_270.getAngle()).contains(rotation)) {
            return Dimension2.of(dimension.getHeight(), dimension.getWidth());
        }
        return dimension;
    }

    /**
     * Here bounds is the stream's own size and target is the rotated request.
     */
    private static Dimension2 fitDimension(@Nonnull Dimension2 bounds, @Nonnull Dimension2 target, @Nonnull ScalingStrategy scalingStrategy) {
        switch (scalingStrategy) {
            case EXACT:
                return target;
            case BOXFIT_KEEP_ASPECT_RATIO: {
                // If the fitted box exceeds the stream in either direction, the stream's size is
                // returned, so this strategy never upscales.
                Dimension2 fitted = target.fitToAspectRatio(bounds.getAspectRatio());
                if (fitted.getWidth() > bounds.getWidth() || fitted.getHeight() > bounds.getHeight()) {
                    return bounds;
                }
                return fitted;
            }
            case BOXFIT_ZOOM:
                return target.zoomToAspectRatio(bounds.getAspectRatio());
            // A new ScalingStrategy constant fails here at extraction time until it gets a case.
            default:
                throw new UnsupportedOperationException("Scaling strategy " + scalingStrategy + " not yet implemented");
        }
    }

    /**
     * Creates a new media source that supports frame extraction.
     *
     * <p>For images: uses {@link ImageMediaSource}.
     * <p>For audio/video: uses {@link AvMediaSource}.
     *
     * @param item the media item
     * @return the media source
     * @throws IllegalArgumentException if the item type is not supported
     */
    @Nonnull
    public static MediaSource createMediaSource(@Nonnull MediaItem item) {
        ClientContext category = item.getContentType().getCategory();
        switch (category) {
            case IMAGE: {
                ImageMediaSource imageSource = ImageMediaSource.open(item);
                // Image sources get the shared AV buffer allocator before use. AV sources are
                // returned exactly as opened.
                imageSource.allocator().set(AvBufferAllocator.getInstance());
                return imageSource;
            }
            case AUDIO:
            case VIDEO:
                return AvMediaSource.open(item);
            default:
                // Other categories fail instead of returning null.
                throw new IllegalArgumentException(
                        String.format("Content type category [%s] of item [%s] not supported",
                                category, Descriptions.describe((Object) item)));
        }
    }

    /**
     * Selects the best stream for frame extraction based on source type.
     *
     * @param node the media source
     * @param config extraction configuration (dimensions, scaling strategy)
     * @return the selected stream
     */
    @Nullable
    public static PictureStream selectStream(@Nonnull MediaSource node, @Nonnull ExtractionConfig config) {
        // PreviewSource is tested first, so a source that is both kinds goes through preview
        // selection.
        if (node instanceof PreviewSource) {
            return selectPreviewStream((PreviewSource) node, config);
        }
        if (node instanceof PipelineNode) {
            return selectDirectStream((PipelineNode) node);
        }
        throw new IllegalArgumentException(String.format("Source [%s] not supported", node.getClass()));
    }

    private static PictureStream selectDirectStream(@Nonnull PipelineNode node) {
        // Direct sources have a single picture stream, and the config plays no part in choosing
        // it.
        return node.getMetadata().getPictureStream();
    }

    private static PictureStream selectPreviewStream(@Nonnull PreviewSource node, @Nonnull ExtractionConfig config) {
        PictureStreams streams = node.getStreams();
        PictureStream preview = streams.getPreview();
        PictureStream full = streams.getFull();
        // Without a preview stream, the full stream is always used.
        if (preview == null) {
            log.debug("No preview picture stream, using full picture stream: {}", full);
            return full;
        }
        // The preview is used only if it is at least as large as the target dimension. Both are
        // compared as displayed: the target is in the full stream's stored orientation.
        Dimension2 target = applyRotation(computeTargetDimension(full, config.getTargetDimension(), config.getScalingStrategy()), full.getRotation());
        Dimension2 previewDimension = applyRotation(preview.getDimension(), preview.getRotation());
        if (target.getWidth() > previewDimension.getWidth() || target.getHeight() > previewDimension.getHeight()) {
            log.debug("Preview stream too small, using full picture stream: {}", full);
            return full;
        }
        log.debug("Using preview picture stream: {}", preview);
        return preview;
    }
}
