/*
 * Holds FileInfoViewModel items in an observable list built with a callback that names all seven
 * properties of each item, so changes to those properties can be tracked through the list along
 * with additions and removals.
 */
package de.lanteno.mediatool.model;

import java.util.Collection;

import javafx.beans.Observable;
import javafx.collections.ObservableList;

import de.lanteno.d.ObservableLists;

public class FileInfoViewModelList {

    private final ObservableList<FileInfoViewModel> items = ObservableLists.observableListWithCallback(
        input -> new Observable[] {
            input.titleProperty(),
            input.subtitleProperty(),
            input.descriptionProperty(),
            input.enabledProperty(),
            input.visibleProperty(),
            input.selectedProperty(),
            input.lockedProperty()
        }
    );

    public FileInfoViewModelList(Collection<? extends FileInfoViewModel> infos) {
        // A null collection gives an empty list instead of an error.
        if (infos != null) {
            this.items.addAll(infos);
        }
    }

    /**
     * Returns the live list, so callers can add or remove items directly.
     */
    public ObservableList<FileInfoViewModel> getItems() {
        return items;
    }

    public void add(FileInfoViewModel info) {
        items.add(info);
    }
}
