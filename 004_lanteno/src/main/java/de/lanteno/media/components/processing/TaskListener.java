/*
 * Progress callbacks, both no-ops by default, which the task calls after each marker and after
 * each file.
 */
package de.lanteno.media.components.processing;

import de.lanteno.content.RegularFile;
import de.lanteno.media.components.metadata.Marker;

public interface TaskListener {

    default void onItemProcessed(final RegularFile item) {
    }

    default void onFrameProcessed(final Marker marker) {
    }

}
