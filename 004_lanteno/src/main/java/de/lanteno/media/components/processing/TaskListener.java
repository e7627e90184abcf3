package de.lanteno.media.components.processing;

import de.lanteno.core.MediaItem;
import de.lanteno.media.components.cache.Marker;

/**
 * Both callbacks default to no-ops and are called on the thread running execute.
 */
public interface TaskListener {

    default void onItemProcessed(final MediaItem item) {
    }

    default void onFrameProcessed(final Marker marker) {
    }

}
