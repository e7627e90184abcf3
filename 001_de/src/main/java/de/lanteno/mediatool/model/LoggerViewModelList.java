/*
 * Keeps LoggerViewModel items in a list built with a callback that names each item's name, package
 * and level properties.
 */
package de.lanteno.mediatool.model;

import java.util.Collection;
import java.util.List;

import javafx.beans.Observable;

import de.lanteno.d.ObservableLists;

public class LoggerViewModelList {

    /**
     * Declared as a plain List, so callers get only List methods even though ObservableLists
     * builds it.
     */
    private final List<LoggerViewModel> items = ObservableLists.observableListWithCallback(
        logger -> new Observable[] {
            logger.nameProperty(),
            logger.targetPackageProperty(),
            logger.levelProperty()
        }
    );

    public LoggerViewModelList(Collection<? extends LoggerViewModel> loggers) {
        // A null collection leaves the list empty.
        if (loggers != null) {
            items.addAll(loggers);
        }
    }

    public final List<LoggerViewModel> getItems() {
        return items;
    }
}
