/*
 * Keeps ResourceViewModel items in an observable list built with a callback that names each item's
 * six properties, so a view can follow both list changes and updates inside an item.
 */
package de.lanteno.mediatool.model;

import java.util.Collection;

import javafx.beans.Observable;
import javafx.collections.ObservableList;

import de.lanteno.d.ObservableLists;

public class ResourceViewModelList {

    private final ObservableList<ResourceViewModel> items = ObservableLists.observableListWithCallback(
        input -> new Observable[] {
            input.locationProperty(),
            input.labelProperty(),
            input.storageTypeProperty(),
            input.countProperty(),
            input.parentProperty(),
            input.readOnlyProperty()
        }
    );

    public ResourceViewModelList(Collection<? extends ResourceViewModel> resources) {
        // A null collection leaves the list empty.
        if (resources != null) {
            items.addAll(resources);
        }
    }

    public void add(ResourceViewModel info) {
        items.add(info);
    }

    /**
     * Returns the live list; changes made through add or made directly on it reach the same
     * observers.
     */
    public ObservableList<ResourceViewModel> getItems() {
        return items;
    }
}
