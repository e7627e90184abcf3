/*
 * Renames the selected folder within its parent folder. The default name is the selected node's
 * label. nameExists flags a sibling with exactly the new name, or a case-insensitive match other
 * than the folder itself, so a change of case alone is allowed. performAction checks the name,
 * folder, parent and target, deselects the old folder in the library, moves it through the
 * registry and posts a renamed event. Any exception is shown in an error dialog.
 */
package de.lanteno.mediatool.folders;

import com.google.common.base.Strings;

import de.lanteno.app.desktop.Application;
import de.lanteno.app.events.EventBus;
import de.lanteno.fs.CloseableIterable;
import de.lanteno.fs.CopyOption;
import de.lanteno.content.Folder;

import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.browse.LibraryModel;
import de.lanteno.mediatool.browse.LibrarySelection;
import de.lanteno.mediatool.events.FolderChangedEvent;
import de.lanteno.mediatool.navigator.NavigatorModel;
import de.lanteno.util.DebugStrings;

import java.awt.Window;
import java.io.IOException;
import java.util.Collections;
import java.util.Objects;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenameFolderAction extends FolderAction {

    private final Logger logger3 = LoggerFactory.getLogger(getClass());

    @Inject
    public RenameFolderAction(Application selection,
                              NavigatorModel navigatorModel,
                              EventBus actionContext,
                              ProviderRegistry resourceManager) {

        super(Resources.getMessage("Actions.Rename"),
                Resources.getMessage("RenameFolderDialog.Title"),
                selection,
                navigatorModel,
                actionContext,
                resourceManager);
    }

    @Override
    String getDefaultName() {
        // Assumes a ViewNode is selected, which actionPerformed has checked before calling this.
        return findSelectedVolume(selectionModel.selection()).getLabel();
    }

    @Override
    boolean nameExists() throws IOException {
        final Folder selected = getSelectedFolder();

        if (selected == null) {
            throw new IllegalStateException("Folder has to be selected.");
        }

        String name = initialize();

        if (Strings.isNullOrEmpty(name)) {
            throw new IllegalStateException("Folder name has to be set");
        }

        // Siblings are listed from the parent, so a folder without a parent cannot be checked.
        final Folder parent = selected.getParent();
        if (parent == null) {
            throw new IllegalStateException("Parent folder of " + DebugStrings.describe((Object) selected) + " cannot be null");
        }

        // Renaming "clips" to "Clips": the only sibling matching without regard to case is the
        // folder itself, whose path equals the selected path, so there is no conflict. Renaming it
        // to "Audio" while a sibling "audio" exists is a conflict.
        try (CloseableIterable<Folder> nodes = parent.listDirectories(d -> Objects.requireNonNull(d).getName().equals(name)
                || (d.getName().equalsIgnoreCase(name) && !d.getPath().equals(selected.getPath())))) {
            return nodes.findFirst().isPresent();
        }
    }

    @Override
    void performAction(Window parent) {
        try {
            final String newName = initialize();

            if (Strings.isNullOrEmpty(newName)) {
                logger3.warn("Cannot rename folder to null or empty name.");
                return;
            }

            final Folder oldFolder = getSelectedFolder();
            if (oldFolder == null) {
                logger3.warn("No folder selected, cannot rename folder");
                return;
            }

            final Folder parentDirectory = oldFolder.getParent();
            if (parentDirectory == null) {
                logger3.warn("Parent folder null, cannot rename {}", DebugStrings.describe((Object) oldFolder));
                return;
            }

            final Folder newFolder = parentDirectory.resolve(newName);
            if (newFolder == null) {
                logger3.warn("target folder null, cannot rename {}", DebugStrings.describe((Object) oldFolder));
                return;
            }

            logger3.debug("Renaming {} -> {}", oldFolder, newFolder);

            // The old folder is deselected before it is moved, while its old path is still valid.
            LibrarySelection.deselectFolders(selection.getInstance(LibraryModel.class), Collections.singleton(oldFolder));

            // Three cases by target path. An identical path gets a plain move. A path differing
            // only in case, such as ".../clips" to ".../Clips", is moved with REPLACE_EXISTING.
            // Any other path gets a plain move.
            if (newFolder.getPath().equals(oldFolder.getPath())) {
                resourceManager.move(oldFolder, newFolder);
            }
            else if (newFolder.getPath().toString().equalsIgnoreCase(oldFolder.getPath().toString())) {
                resourceManager.moveWithOption(oldFolder, newFolder, CopyOption.REPLACE_EXISTING);
            }
            else {
                resourceManager.move(oldFolder, newFolder);
            }

            // Posted only after a successful move, carrying both the old and the new folder.
            actionContext.post(FolderChangedEvent.renamed(oldFolder, newFolder, true));
        }
        catch (Exception ex) {
            // Any exception, runtime ones included, ends in an error dialog over the naming dialog
            // instead of propagating.
            ErrorDialogs.showError(selection, parent, ex);
        }
    }
}
