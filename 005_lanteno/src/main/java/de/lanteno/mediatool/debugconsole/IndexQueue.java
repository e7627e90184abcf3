package de.lanteno.mediatool.debugconsole;

import de.lanteno.media.components.index.IndexRequest;
import de.lanteno.media.components.index.VolumeProvider;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * The queued index requests of one volume, as the index-queue dialog lists them. refresh reads the
 * volume's queue again.
 */
public class IndexQueue {
    private final VolumeProvider provider;
    private final ObservableList<IndexRequest> items = FXCollections.observableArrayList();

    public IndexQueue(VolumeProvider provider) {
        this.provider = provider;
        refresh();
    }

    public String getName() {
        return provider.getName();
    }

    public ObservableList<IndexRequest> getItems() {
        return items;
    }

    public void refresh() {
        items.setAll(provider.getQueuedRequests());
    }
}
