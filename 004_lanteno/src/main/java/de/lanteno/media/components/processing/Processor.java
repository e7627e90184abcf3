/*
 * Callbacks a processing task invokes in this order: createOptions, onStart, one record callback
 * per file, onKeyFrame per marker, onItemDone, then getResult or onCancel. Every method defaults
 * to doing nothing or returning null, except createOptions, which returns default options.
 */
package de.lanteno.media.components.processing;

import de.lanteno.content.RegularFile;
import de.lanteno.media.av.MediaBuffer;
import de.lanteno.media.components.metadata.Marker;

import java.util.List;

public interface Processor<T> {

    default ProcessingOptions createOptions() {
        return new SettingsAdapter(this);
    }

    default void onStart(final List<RegularFile> inputs, final List<Marker> keyFrames) {
    }

    default void onVideo(VideoRecord document) {
    }

    default void onAudio(VideoRecord document) {
    }

    default void onImage(PictureRecord document) {
    }

    default void onKeyFrame(final Marker marker, final MediaBuffer first, final MediaBuffer second) {
    }


    default void onItemDone() {}


    default void onCancel() {
    }


    default T getResult() {
        return null;
    }


}
