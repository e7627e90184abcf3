/*
 * Contract for collecting MediaItemId entries, singly or as varargs, and reading them back.
 */
package de.lanteno.media.components.metadata;

import java.util.List;

public interface TrackList {

    void addItems(MediaItemId... mediaContainer);

    void addItem(MediaItemId mediaContainer);

    List<MediaItemId> getItems();
}
