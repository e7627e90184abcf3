package de.lanteno.media.components.processing;

import com.google.common.base.Predicate;

import de.lanteno.media.av.ImageSizes;
import de.lanteno.media.av.OrientationMode;
import de.lanteno.media.av.ScalingStrategy;
import de.lanteno.media.components.cache.Marker;
import de.lanteno.media.components.processing.MarkerFilter;

/**
 * The defaults are: no container, no key frames, automatic rotation, box-fit scaling, the
 * "default" marker filter, and normalization and preview on.
 */
public interface ProcessingOptions {


    default ImageSizes getFormat() { return null; }

    default boolean isFromContainer() { return false; }

    default OrientationMode getRotation() { return  OrientationMode.AUTOMATIC; }

    default ScalingStrategy getScaling() { return  ScalingStrategy.BOXFIT_KEEP_ASPECT_RATIO; }

    /**
     * Null means no thumbnail is extracted for video or image items.
     */
    default ImageSizes getFallbackFormat() {
        return null;
    }


    default boolean needsContainer() { return false; }


    /**
     * When false, no markers are collected and onKeyFrame is never called.
     */
    default boolean needsKeyFrames() { return false; }


    default Predicate<Marker> getFrameFilter() {
        return MarkerFilter.named("default");
    }


    default boolean needsNormalization() {
        return true;
    }


    default boolean isPreviewEnabled() {
        return true;
    }
}
