/*
 * Menu action that opens the folder holding the LUTs of one category, showing an error dialog if
 * the folder cannot be opened.
 */
package de.lanteno.mediatool.lutmenu;

import de.lanteno.media.components.lut.LutCategory;
import de.lanteno.media.components.lut.StartupLauncher;
import de.lanteno.mediatool.ErrorDialogs;
import de.lanteno.mediatool.Resources;
import de.lanteno.mediatool.services.FolderOpener;
import de.lanteno.ui.action.BaseAction;
import de.lanteno.swing.ComponentUtils;
import de.lanteno.swing2.SwingApplication;

import java.awt.event.ActionEvent;
import java.io.IOException;

public class OpenLutFolderAction extends BaseAction {
    private final SwingApplication parent;
    private final FolderOpener folderOpener;
    private final StartupLauncher lutResolver;
    private final LutCategory category;
    final LutMenuFactory owner;

    public OpenLutFolderAction(final LutMenuFactory owner, final SwingApplication parent, final FolderOpener folderOpener, final StartupLauncher lutResolver, final LutCategory category) {
        super(Resources.getText("Actions.OpenLutFolder"));
        this.owner = owner;
        this.parent = parent;
        this.folderOpener = folderOpener;
        this.lutResolver = lutResolver;
        this.category = category;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        try {
            // The folder is looked up each time the action fires, not when it is built, so it
            // follows the resolver's current answer.
            folderOpener.open(lutResolver.getFolder(category));
        } catch (IOException ex) {
            // An IOException is not rethrown; it is passed to the error dialog together with the
            // application and the event's source component.
            ErrorDialogs.showError(parent, ComponentUtils.getComponent(e), ex);
        }
    }
}
