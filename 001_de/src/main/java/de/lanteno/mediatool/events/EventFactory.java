/*
 * Static factory methods that each pass their arguments unchanged to one event constructor, giving
 * code outside this package a way to build the three event types whose constructors are
 * package-private.
 */
package de.lanteno.mediatool.events;

import de.lanteno.content.Folder;
import de.lanteno.mediatool.filter.BrowsePanel;

public class EventFactory {

    public static BrowseViewFilterEvent createBrowseViewFilterEvent(BrowsePanel filter) {
        return new BrowseViewFilterEvent(filter);
    }

    public static StatusMessageChangedEvent createStatusMessageChangedEvent(StatusMessage statusMessage) {
        return new StatusMessageChangedEvent(statusMessage);
    }

    public static FolderCreationEvent createFolderCreationEvent(Folder newFolder, boolean autoSelect) {
        return new FolderCreationEvent(newFolder, autoSelect);
    }

    /**
     * FolderRenameEvent checks both folders, so a null oldFolder or newFolder throws
     * NullPointerException here.
     */
    public static FolderRenameEvent createFolderRenameEvent(Folder oldFolder, Folder newFolder, boolean autoSelect) {
        return new FolderRenameEvent(oldFolder, newFolder, autoSelect);
    }
}
