/*
 * Creates a subfolder inside the folder selected in the navigator. The default name comes from
 * resources. nameExists looks for an existing subdirectory with the sanitized name, ignoring case.
 * performAction resolves the name under the selected folder, creates it, posts
 * FolderChangedEvent.added and tells the resource registry. IOExceptions are shown through
 * ErrorDialogs over the naming dialog.
 */
package de.lanteno.mediatool.folders;

import com.google.common.base.Strings;

import de.lanteno.app.desktop.Application;
import de.lanteno.app.events.EventBus;
import de.lanteno.fs.CloseableIterable;
import de.lanteno.content.Folder;

import de.lanteno.media.components.mediamanager.ProviderRegistry;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.events.FolderChangedEvent;
import de.lanteno.mediatool.navigator.NavigatorModel;

import java.awt.Window;
import java.io.IOException;
import java.util.Collections;
import java.util.Objects;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewFolderAction extends FolderAction {

    /**
     * A separate logger, because the base class's logger is private.
     */
    private final Logger logger2 = LoggerFactory.getLogger(getClass());

    @Inject
    public NewFolderAction(Application selection,
                           NavigatorModel navigatorModel,
                           EventBus actionContext,
                           ProviderRegistry resourceManager) {

        super(Resources.getMessage("Navigator.Actions.NewFolder"),
                Resources.getMessage("NewFolderDialog.Title"),
                selection,
                navigatorModel,
                actionContext,
                resourceManager);
    }

    @Override
    String getDefaultName() {
        return Resources.getMessage("NewFolderDialog.TextFields.DefaultText");
    }

    @Override
    boolean nameExists() throws IOException {
        final Folder dir = getSelectedFolder();

        if (dir == null) {
            // validateInput calls this only after the empty-name check, and the dialog opens only
            // with a ViewNode selected, so these exceptions mark a broken precondition.
            throw new IllegalStateException("Folder has to be selected.");
        }

        String name = initialize();

        if (Strings.isNullOrEmpty(name)) {
            throw new IllegalStateException("Folder name has to be set");
        }

        // The match ignores case, so an existing "clips" blocks "Clips"; try-with-resources closes
        // the directory listing.
        try (CloseableIterable<Folder> subFolders = dir.listDirectories(d -> Objects.requireNonNull(d).getName().equalsIgnoreCase(name))) {
            return subFolders.findFirst().isPresent();
        }
    }
    @Override
    void performAction(Window parent) {
        try {
            // initialize yields the sanitized name, so slashes have already become colons.
            final String name = initialize();

            if (Strings.isNullOrEmpty(name)) {
                logger2.warn("Cannot create new folder with null or empty name.");
                return;
            }

            // getSelectedFolder re-reads the current selection on each call, here and again below.
            if ((getSelectedFolder()) == null) {
                logger2.warn("No folder selected, cannot create new folder '{}'", name);
                return;
            }

            final Folder folder = getSelectedFolder().resolve(name);

            // If resolve returns null, nothing is created and no event is posted.
            if (folder != null) {
                folder.create();

                // The event is posted first and the registry is told afterwards.
                actionContext.post(FolderChangedEvent.added(folder, true));
                resourceManager.resourcesAdded(Collections.singleton(folder));
            }
        }
        catch (IOException ex) {
            ErrorDialogs.showError(selection, parent, ex);
        }
    }
}
