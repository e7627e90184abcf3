/*
 * Renames the selected folder to the name the user enters, keeping it in the same parent.
 * Validation rejects names held by a sibling, and a case-only change of the folder's own name is
 * allowed. On OK it removes the folder from the browse view state and moves it through the index
 * control, with replace-existing for case-only renames. It then posts a folder-renamed event. Any
 * exception is shown in an error dialog owned by the naming dialog.
 */
package de.lanteno.mediatool.chooser;

import com.google.common.base.Strings;

import de.lanteno.swing2.SwingApplication;
import de.lanteno.app.event.EventBus;
import de.lanteno.logging.LogFormatter;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.export2.FolderEvents;
import de.lanteno.mediatool.filter.BrowseStateUpdater;
import de.lanteno.mediatool.filter.BrowseViewPartState;
import de.lanteno.mediatool.navigator.NavigatorViewPart;
import de.lanteno.mediatool.navigator.ViewVolumePath;
import de.lanteno.vfs.MoveOption;
import de.lanteno.content.Folder;

import java.awt.Window;
import java.util.Collections;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenameFolderAction extends FolderAction {

    private final Logger log4 = LoggerFactory.getLogger(this.getClass());

    @Inject
    public RenameFolderAction(SwingApplication context, NavigatorViewPart navigatorViewPart, EventBus eventBus, IndexControl folderManager) {
        super(Resources.getString("Actions.Rename"), Resources.getString("RenameFolderDialog.Title"), context, navigatorViewPart, eventBus, folderManager);
    }

    @Override
    String getDefaultName() {
        // The dialog opens with the folder's display name.
        ViewVolumePath path = getSelectedPath(FolderAction.selection());
        return path.getDisplayName();
    }

    @Override
    boolean isNameTaken() {
        Folder target = getSelectedFolder();
        if(target == null) {
            throw new IllegalStateException("Folder has to be selected.");
        }
        String name = getName();
        if(Strings.isNullOrEmpty(name)) {
            throw new IllegalStateException("Folder name has to be set");
        }
        // Looks for a sibling with the same name, ignoring case; the folder itself counts only
        // with the exact name, so a case-only rename passes.
        Folder parent = target.getParent();
        // A folder without a parent, such as a volume root, cannot be checked this way.
        if(parent == null) {
            throw new IllegalStateException("Parent folder of " + LogFormatter.describe((Object) target) + " cannot be null");
        }
        // Renaming "Photos" to "photos" passes because the only case-insensitive match is the
        // folder itself, while "Archive" fails when a sibling "archive" exists.
        return parent.filterChildren((r) -> r.getName().equals(name)
                || (r.getName().equalsIgnoreCase(name) && !r.getPath().equals(target.getPath()))).findFirst().isPresent();
    }

    @Override
    void perform(Window dialog) {
        try {
            String name = getName();
            if(Strings.isNullOrEmpty(name)) {
                log4.warn("Cannot rename folder to null or empty name.");
            } else {
                Folder source = getSelectedFolder();
                if(source == null) {
                    log4.warn("No folder selected, cannot rename folder");
                } else { 
                    Folder destParent = source.getParent();
                    if(destParent == null) {
                        log4.warn("Parent folder null, cannot rename {}", LogFormatter.describe((Object) source));
                    } else {
                        // The target is resolved in the same parent, so a rename never moves the
                        // folder elsewhere.
                        Folder target = destParent.child(name);
                        if(target == null) {
                            log4.warn("target folder null, cannot rename {}", LogFormatter.describe((Object) source));
                        } else {
                            log4.debug("Renaming {} -> {}", source, target);

                            final BrowseViewPartState state = context.lookup(BrowseViewPartState.class);
                            // The source leaves the browse state before the move, so the view
                            // stops showing the old path.
                            BrowseStateUpdater.removeFolders(state, Collections.singleton(source));                            
                            
                            // paths that differ only in case
                            if(!(target.getPath().equals(source.getPath())) 
                                    && target.getPath().toString().equalsIgnoreCase(source.getPath().toString())) {
                                // A case-only change such as "Photos" to "photos" can resolve to
                                // the same entry on a case-insensitive file system, so the move is
                                // told to replace the existing one.
                                this.folderManager.move(source, target, MoveOption.REPLACE_EXISTING);
                            } else {
                                this.folderManager.move(source, target);
                            }
                            
                            // The event carries the source and the target, and is posted only
                            // after the move returns.
                            this.eventBus.post(FolderEvents.renamed(source, target, true));
                        }
                    }
                }
            }
        } 
        catch (Exception ex) {
            ErrorDialogs.showError(context, dialog, ex);
        }
    }

}
