/*
 * Creates a new folder, under the name the user enters, inside the folder selected in the
 * navigator. The name is taken when any child of the selected folder already has it, ignoring
 * case. On OK the action creates the directory, posts a folder-created event and tells the index
 * control about the new resource. An IOException is shown in an error dialog owned by the naming
 * dialog.
 */
package de.lanteno.mediatool.chooser;


import de.lanteno.mediatool.folders.NewFolderDialog2;
import com.google.common.base.Strings;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.app.event.EventBus;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.export2.FolderEvents;
import de.lanteno.mediatool.navigator.NavigatorViewPart;
import de.lanteno.content.Folder;

import java.awt.Window;
import java.io.IOException;
import java.util.Collections;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewFolderAction extends FolderAction {

    private final Logger log3 = LoggerFactory.getLogger(this.getClass());

    @Inject
    public NewFolderAction(SwingApplication context, NavigatorViewPart navigatorViewPart, EventBus eventBus, IndexControl folderManager) {
        // The action label and the dialog title come from separate resource keys.
        super(Resources.getString("Navigator.Actions.NewFolder"), Resources.getString("NewFolderDialog2.Title"), context, navigatorViewPart, eventBus, folderManager);
    }

    @Override
    String getDefaultName() {
        // Every new folder starts from the same localized default text.
        return Resources.getString("NewFolderDialog2.TextFields.DefaultText");
    }

    @Override
    boolean isNameTaken() {
        // Both checks throw because validation calls this only with a selection and a non-empty
        // name.
        Folder target = getSelectedFolder();
        if(target == null) {
            throw new IllegalStateException("Folder has to be selected.");
        }
        String name = getName();
        if(Strings.isNullOrEmpty(name)) {
            throw new IllegalStateException("Folder name has to be set");
        }
        // Case-insensitive, so "Photos" counts as taken when "photos" exists.
        return target.filterChildren((r) -> r.getName().equalsIgnoreCase(name)).findFirst().isPresent();
    }

    @Override
    void perform(Window dialog) {
        try {
            String name = getName();
            if(Strings.isNullOrEmpty(name)) {
                log3.warn("Cannot create new folder with null or empty name.");
            } else {
                // getSelectedFolder is read again here and below, so the selection is resolved
                // twice.
                if(getSelectedFolder() == null) {
                    log3.warn("No folder selected, cannot create new folder '{}'", name);
                } else {
                    Folder folder = getSelectedFolder().child(name);
                    // A null child means no folder can be made for this name, and the action does
                    // nothing.
                    if(folder != null) {
                        folder.createDirectory();
                        // The event is posted before the index is told about the folder.
                        eventBus.post(FolderEvents.created(folder, true));
                        this.folderManager.resourcesAdded(Collections.singleton(folder));
                    }
                }
            }
        } catch (IOException ex) {
            ErrorDialogs.showError(context, dialog, ex);
        }
    }

}
