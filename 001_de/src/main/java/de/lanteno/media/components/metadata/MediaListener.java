/*
 * Callback interface for media extraction with no-op defaults, so implementers override only the
 * events they need; getResult defaults to null. asListener wraps the listener in a
 * MediaListenerAdapter so it can be passed as ExtractionOptions.
 */
package de.lanteno.media.components.metadata;

import java.util.List;

import de.lanteno.content.RegularFile;
import de.lanteno.media.av.MediaBuffer;

public interface MediaListener<T> {

    default ExtractionOptions asListener() {
        return new MediaListenerAdapter(this);
    }

    default void onItemsChanged(List<RegularFile> plusItems, List<Marker> markers) {
    }

    default void onLoaded(ContainerResult result) {
    }

    default void onFailed(ContainerResult result) {
    }

    default void onEvent(PictureRecord result) {
    }

    default void onTrackChanged(Marker currentFile, MediaBuffer oldBuffer, MediaBuffer newBuffer) {
    }

    default void onStart() {
    }

    default void onFinish() {
    }

    default T getResult() {
        return null;
    }
}
