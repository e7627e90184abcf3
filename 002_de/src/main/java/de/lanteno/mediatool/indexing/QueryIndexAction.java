/*
 * Opens a modeless, resizable index query dialog, giving it the window registered as main and the
 * window the triggering event came from; being modeless, showing it returns at once and other
 * windows stay usable.
 */
package de.lanteno.mediatool.indexing;

import de.lanteno.swing.EventWindows;
import de.lanteno.swing.WindowUtils;
import de.lanteno.swing.dialogs.DialogBuilder;
import de.lanteno.ui.query.QueryDialog;

import java.awt.Dialog;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class QueryIndexAction extends AbstractAction {
    final DevelopmentMenuBuilder owner;

    QueryIndexAction(DevelopmentMenuBuilder owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        new QueryDialog(
            owner.frames.getWindow("main"),
            EventWindows.windowFor(event),
            "Query Media Tool Index",
            Dialog.ModalityType.MODELESS,
            DialogBuilder.RESIZABLE).setVisible(true);
    }
}
