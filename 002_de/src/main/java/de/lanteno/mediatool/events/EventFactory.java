/*
 * Static factory methods for the event types of this package, whose constructors are
 * package-private and so cannot be reached from other packages. Each method passes its arguments
 * straight to the matching constructor, and a new instance is created on every call.
 */
package de.lanteno.mediatool.events;

import de.lanteno.content.Folder;
import de.lanteno.mediatool.browse.BrowseFilter;
import de.lanteno.mediatool.navigator.NavigatorView;
import de.lanteno.swing2.Selection;

public class EventFactory {

    public static <T> NavigatorSelectionEvent<T> createNavigatorSelection(NavigatorView location, Selection<T> selection) {
        // Selections made through this shorthand are always tagged USER_INTERACTION; use the
        // WithCause variant to tag RESTORE instead.
        return createNavigatorSelectionWithCause(location, selection, SelectionCause.USER_INTERACTION);
    }

    public static <T> NavigatorSelectionEvent<T> createNavigatorSelectionWithCause(NavigatorView location, Selection<T> selection, SelectionCause cause) {
        return new NavigatorSelectionEvent<T>(location, selection, cause);
    }

    public static BrowseViewFilterEvent createBrowseViewFilter(BrowseFilter filter) {
        return new BrowseViewFilterEvent(filter);
    }
    
    public static StatusMessageChangedEvent createStatusMessageChanged(StatusMessage statusMessage) {
        return new StatusMessageChangedEvent(statusMessage);
    }

    public static FolderCreationEvent createFolderCreation(Folder folder, boolean autoSelect) {
        return new FolderCreationEvent(folder, autoSelect);
    }

    public static FolderRenameEvent createFolderRename(Folder oldFolder, Folder newFolder, boolean autoSelect) {
        return new FolderRenameEvent(oldFolder, newFolder, autoSelect);
    }
}
