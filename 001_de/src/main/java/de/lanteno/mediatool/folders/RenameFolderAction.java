/*
 * Menu action that opens an application-modal RenameFolderDialog for the injected folder. The
 * dialog uses eventBus, store, session and LOGGER from this action to move the folder, announce
 * the rename and report errors.
 */
package de.lanteno.mediatool.folders;

import de.lanteno.content.Folder;
import de.lanteno.inject.Secondary;
import de.lanteno.support.events.EventBus;
import de.lanteno.swing2.SwingApplication;
import de.lanteno.media.components.index.IndexControl;
import de.lanteno.mediatool.Resources;
import de.lanteno.mixins.Ignored;
import de.lanteno.swing.EventWindows;
import de.lanteno.swing.dialog.ButtonType;

import java.awt.Dialog;
import java.awt.event.ActionEvent;

import javax.inject.Inject;
import javax.swing.AbstractAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenameFolderAction extends AbstractAction
{
    /**
     * Static so that RenameFolderDialog can log the old and new folder through it.
     */
    static final Logger LOGGER = LoggerFactory.getLogger(RenameFolderAction.class);

    @Inject
    IndexControl eventBus;

    @Inject
    EventBus store;

    /**
     * The folder being renamed; the dialog resolves the new name inside this folder's parent.
     */
    @Secondary
    Folder folder;

    @Inject
    SwingApplication session;

    public RenameFolderAction(@Ignored @Secondary String name)
    {
        super(name != null ? name : Resources.getText("Actions.Rename"));
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        new RenameFolderDialog(
                this,
                EventWindows.windowOf(e),
                Resources.getText("RenameFolderDialog.Title"),
                Dialog.ModalityType.APPLICATION_MODAL,
                ButtonType.SHORT_MESSAGE,
                ButtonType.OK_BUTTON,
                ButtonType.CANCEL_BUTTON).showDialog();
    }
}
