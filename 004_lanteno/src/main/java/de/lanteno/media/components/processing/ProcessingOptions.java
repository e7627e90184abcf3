/*
 * Options a processor hands to the processing task, each with a default. By default there is no
 * fixed frame size, no container, automatic rotation, box-fit scaling, no thumbnail fallback
 * format and no key frames. The default frame filter matches markers of type "default", and
 * normalization and preview are both enabled.
 */
package de.lanteno.media.components.processing;

import com.google.common.base.Predicate;

import de.lanteno.media.av.Dimension2;
import de.lanteno.media.av.Rotation;
import de.lanteno.media.av.ScaleMode;
import de.lanteno.media.components.metadata.Marker;
import de.lanteno.media.components.metadata.MarkerPredicates;

public interface ProcessingOptions {


    default Dimension2 getFormat() { return null; }

    default boolean isFromContainer() { return false; }

    default Rotation getRotation() { return  Rotation.AUTOMATIC; }

    default ScaleMode getScaling() { return  ScaleMode.BOXFIT_KEEP_ASPECT_RATIO; }

    default Dimension2 getFallbackFormat() {
        return null;
    }


    default boolean needsContainer() { return false; }


    default boolean needsKeyFrames() { return false; }


    default Predicate<Marker> getFrameFilter() {
        return MarkerPredicates.byType("default");
    }


    default boolean needsNormalization() {
        return true;
    }


    default boolean isPreviewEnabled() {
        return true;
    }
}
